/*
 * Payment channel enum; PlatformAPI sends its name as PayType.
 */
package com.meltafen.model;

public class EnumDT
{
    public enum ENPayTypeId
    {
        Googleplay
    }
}
