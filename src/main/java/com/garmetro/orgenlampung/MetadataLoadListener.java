package com.garmetro.orgenlampung;

/* package */ final class MetadataLoadListener implements RemoteTrackInfoTask.LoadListener
{
	private final Audio143987 outer;
	private final AudioItem item;
	
	MetadataLoadListener(Audio143987 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult loadResult)
	{
		outer.onTrackInfoLoaded(item, loadResult);
	}
	
	@Override
	public final void onError(String url, int errorCode)
	{
		// Only for these two error codes is the failing URL kept in outer.lastBadHtml; other
		// errors are ignored.
		if (errorCode == RemoteTrackInfoTask.ERROR_NOT_STATUS || errorCode == RemoteTrackInfoTask.ERROR_UNREADABLE)
		{
			outer.lastBadHtml = url;
		}
	}
}
