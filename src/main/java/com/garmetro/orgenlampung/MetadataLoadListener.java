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
	public final void onError(String result, int errorReason)
	{
		// Only for these two reason codes is the failing text kept in outer.lastBadHtml; other
		// errors are ignored.
		if (errorReason == -3 || errorReason == -1)
		{
			outer.lastBadHtml = result;
		}
	}
}
