/*
 * Callback that hands back a single untyped result the receiver must cast.
 */
package com.seltetor.freemusic.channel;

public interface IResultStationInterface {
    public void result(Object object);
}
