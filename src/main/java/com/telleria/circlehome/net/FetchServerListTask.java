/*
 * Downloads two JSON documents in sequence on a background thread, first the router list and then
 * the app-version compatibility table, and hands both to a listener as one string joined by a
 * separator that RouterUtils.updateSupportedRouterModels splits again. doInBackground starts the
 * first request and then blocks. The first response handler starts the second request, and every
 * path that ends the run sets the inherited completed flag so the blocked wait can finish. The
 * lifecycle callbacks clear RouterUtils.fetchTask, which lets fetchSupportedRouterList start a new
 * task.
 */
package com.telleria.circlehome.net;

import app.support.Logger;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.RetryableCommand;

class FetchServerListTask extends FragmentAsyncTask {
	
	/**
	 * Gets exactly one callback per run: a success carrying both payloads, or a failure whose
	 * message is prefixed with the stage that failed.
	 */
	final RetryableCommand resListener;
	
	FetchServerListTask(RetryableCommand resListener) {
		this.resListener = resListener;
	}
	
	/**
	 * Written by the router-list response handler and read only when the compatibility response
	 * arrives; it stays null until the first download succeeds.
	 */
	String serverJson = null;
	String compatJson = null;
	
	/**
	 * Only called from the router-list success handler, so serverJson is already set by the time
	 * this response is combined with it.
	 */
	final void fetchCompatJson() {
		Logger.logDebug(RouterUtils.LOG_TAG, "fetchServerListTask fetchCompatJson");
		HttpCommand command = new HttpCommand();
		HttpCommand.Builder bldr = new HttpCommand.Builder();
		bldr.setCommand("/dev/app/circle-router-app-versions-android.json");
		command.setHostAddr("download.homehub.example");
		command.enableSSL(true);
		command.setConnectTimeout(2000);
        command.setReadTimeout(2000);
		command.setPort(443);
		command.setUrl(bldr.getCommandStr());

        command.execute(new HttpCommand.HtmlResponseHandler() {

            public void handleResponse(String json) {
            	Logger.logDebug(RouterUtils.LOG_TAG, "fetchServerListTask handleResponse fetchCompatJson json="+json);
            	compatJson = json;
            	// With payloads {r} and {c} the listener receives "{r}============{c}", which
            	// updateSupportedRouterModels splits back into two tokens.
            	resListener.onSuccess(serverJson+"============"+compatJson);
            	// Set after the listener call, so the listener has already run by the time the
            	// blocked doInBackground can return.
            	completed = true; // mark that we've finished doing our downloads/config stuff
            }
            
            public void handleException(Exception ex) {
                Logger.logDebugThrowable(RouterUtils.LOG_TAG, "fetchServerListTask handleException fetchCompatJson ", ex);
                resListener.onFailure("fetchCompatJson "+ex.getMessage());
                completed = true; // mark that we've finished doing our downloads/config stuff
            }

        });
    }
	
	/**
	 * Step one of the chain; a failure here reports through the listener and never starts the
	 * compatibility download.
	 */
	private void fetchRouterJson() {
		Logger.logDebug(RouterUtils.LOG_TAG, "fetchServerListTask fetchRouterJson");
		HttpCommand command = new HttpCommand();
		HttpCommand.Builder bldr = new HttpCommand.Builder();
		bldr.setCommand("/dev/app/circle-routers.json");
		command.setHostAddr("download.homehub.example");
		command.enableSSL(true);
		command.setConnectTimeout(2000);
        command.setReadTimeout(2000);
		command.setPort(443);
		command.setUrl(bldr.getCommandStr());

        command.execute(new HttpCommand.HtmlResponseHandler() {

            public void handleResponse(String json) {
            	Logger.logDebug(RouterUtils.LOG_TAG, "fetchServerListTask handleResponse fetchRouterJson json="+json);
                serverJson = json;
                // The compatibility download begins only after the router list has been stored,
                // which keeps the two requests strictly sequential.
                fetchCompatJson();
            }
            
            public void handleException(Exception ex) {
                Logger.logDebugThrowable(RouterUtils.LOG_TAG, "fetchServerListTask handleException fetchRouterJson ", ex);
                resListener.onFailure("fetchRouterJson "+ex.getMessage());
                completed = true; // mark that we've finished doing our downloads/config stuff
            }

        });
    }
	
	@Override
	protected void onCancelled(Void result) {
		super.onCancelled(result);
		Logger.logDebug(RouterUtils.LOG_TAG, "fetchServerListTask onCancelled");
		// Clearing the shared slot on cancel lets a later fetchSupportedRouterList call start a
		// new task instead of being refused.
		RouterUtils.fetchTask = null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		Logger.logDebug(RouterUtils.LOG_TAG, "fetchServerListTask onPostExecute");
		super.onPostExecute(result);
		// Clearing the slot on normal completion frees RouterUtils to queue the next fetch.
		RouterUtils.fetchTask = null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Logger.logDebug(RouterUtils.LOG_TAG, "fetchServerListTask doInBackground");
		// The requests run asynchronously through HttpCommand, so this call returns right away and
		// the real wait happens below.
		fetchRouterJson();
		Logger.logDebug(RouterUtils.LOG_TAG, "fetchServerListTask blockUntilCompletion START "+System.currentTimeMillis());
		// Holds the background thread until one of the handlers sets completed; without it the
		// task would finish, and clear fetchTask, while the downloads were still in flight.
		blockUntilCompletion();
		Logger.logDebug(RouterUtils.LOG_TAG, "fetchServerListTask return null");
    	return null;
	}
}
