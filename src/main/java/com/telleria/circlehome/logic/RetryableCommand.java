package com.telleria.circlehome.logic;

import androidx.fragment.app.FragmentActivity;

import app.support.Logger;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.HttpCommand;

/**
 * provides a way to retry commands.
 * You set a command, and then you call retry command when you are ready.
 *
 * used by RestoreTask to retry restore.
 */
public abstract class RetryableCommand  {
  
  private static final String TAG = "com.telleria.circlehome.logic.r";
  protected HttpCommand command = null;
  protected Object result = null;
  protected FragmentActivity retryContext = null;
  
  public abstract void onSuccess(String response);
  public abstract void onFailure(String e);
  
  public Object getResult() {
	  return result;
  }
  
  /*
   * Executes the command again against the cached circle IP.
   */
	public void retryCommand() {
		// Nothing happens until both retryContext and command are set; subclasses must set
		// retryContext.
		if (null==retryContext) {
			Logger.logDebug(TAG, "retryCommand mRetryContext==null. ignoring.");
			return;
		}
		if (null==command) {
			Logger.logDebug(TAG, "retryCommand mCommand==null. ignoring.");
			return;
		}
		// Before each retry the host is reread from the cache, so a circle address stored since
		// the first try is used.
		final String hostAddr = CacheDatabase.getValue(retryContext, "circleIpAddr");
		command.setHostAddr(hostAddr);
		command.executeAgain();
		
	}
	
	public void setCommand(HttpCommand command) {
    this.command = command;
	}
  public void setResult(Object result) {
    this.result = result;
	}

}
