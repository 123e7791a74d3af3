package com.meltafen.model;

/**
 * The game's custom parameters that GameXmLog hands to the XM common config.
 */
public class AppCustomParams
{
}
