/*
 * Builds HttpCommand objects whose URL carries the command string, an "api" parameter holding the
 * factory's version, the cached token when one is stored, and any extra parameters. createCommand
 * and createCommandForCircle read the cached circle address and delegate to createCommandForHost,
 * which also attaches a circuit breaker looked up by host.
 */
package com.telleria.circlehome.net;

import android.content.Context;

import app.support.Logger;

import com.telleria.circlehome.logic.InstanceRegistry;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.utils.Validation;

class ApiCommandFactory extends CommandFactory {
    /**
     * Sent as the "api" parameter on every command; nothing here changes it from "1.0".
     */
    private String apiVersion = "1.0";

    @Override
    public HttpCommand createCommand(Context context, String cmdStr) {
        return createCommandForCircle(context, cmdStr, null);
    }

    @Override
    public HttpCommand createCommandForHost(Context context, String cmdStr, String host, NameValuePair[] additionalParams) {
        final String token = CacheDatabase.getValue(context, "token");
        HttpCommand.Builder commandBuilder = new HttpCommand.Builder();
        commandBuilder.setCommand(cmdStr);
        commandBuilder.addParam("api", apiVersion);
        // When no token is cached the request goes out without a "token" parameter.
        if (Validation.isPresentAndNotNull(token)) {
            commandBuilder.addParam("token", token);
        }

        // Extra parameters follow "api" and "token" in array order, each with its own encode flag;
        // a null array adds nothing.
        if (additionalParams != null) {
            for (int i = 0; i < additionalParams.length; i++) {
                commandBuilder.addParam(additionalParams[i].name, additionalParams[i].value, additionalParams[i].encode);
            }
        }

        HttpCommand command = new HttpCommand();
        command.setHostAddr(host);
        command.setUrl(commandBuilder.getCommandStr());
        // The breaker comes from InstanceRegistry, keyed by the host string and built from the
        // circuitBreakers list shared with every other factory.
        command.setCircuitBreaker(InstanceRegistry.getOrCreateInstance(host, circuitBreakers, false));
        Logger.logDebug(TAG, "createCommand: " + commandBuilder.getCommandStr());
        return command;
    }

    @Override
    public HttpCommand createCommandForCircle(Context context, String cmdStr, NameValuePair[] additionalParams) {
        final String ip = CacheDatabase.getValue(context, "circleIpAddr");
        return createCommandForHost(context, cmdStr, ip, additionalParams);
    }
}
