/*
 * Hands the outcome of one item's stream metadata fetch back to the Audio530978 screen: metadata
 * goes to showTrackInfo together with that item, and only some error statuses are kept.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

final class Audio530978_TrackInfoListener implements Listener.Callback {
	final Audio530978 outer;
	/**
	 * Kept here because onMetadata receives only the metadata, not the item it was fetched for.
	 */
	final AudioItem item;
	
	Audio530978_TrackInfoListener(Audio530978 arg1, AudioItem arg2) {
		this.outer = arg1;
		this.item = arg2;
	}
    @Override
    public final void onMetadata(ShoutcastMetadata result) {
    	outer.showTrackInfo(this.item, result);        
    }

    
    @Override
    public final void onError(String message, int statusCode) {
        // Only statuses -3 and -1 keep the message as lastBad7Html; other errors are dropped.
        if (statusCode == -3 || statusCode == -1) {
        	outer.lastBad7Html = message;
        }
    }
}
