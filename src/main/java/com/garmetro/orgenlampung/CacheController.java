package com.garmetro.orgenlampung;

/**
 * Type of a field the audio screens keep but never set; caching is off there.
 */
class CacheController {}
