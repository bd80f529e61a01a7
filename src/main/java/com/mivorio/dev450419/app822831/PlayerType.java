package com.mivorio.dev450419.app822831;

/** How the player gets its audio; the app only streams. */
public enum PlayerType
{
    STREAM
}
