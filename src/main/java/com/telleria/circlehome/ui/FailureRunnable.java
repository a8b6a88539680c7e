package com.telleria.circlehome.ui;

class FailureRunnable implements Runnable {
    final RemotePauseCallback callback;
    FailureRunnable(RemotePauseCallback callback){
        this.callback=callback;
    }
    @Override
    public void run() {
        // update failed button states back to original
        callback.homeFragment.setPaused(!callback.paused);
    }
}
