package com.mivorio.dev450419.app822831;

/** A listener for download cache events; the screens only hold a field of this type. */
public interface CacheListener
{
}
