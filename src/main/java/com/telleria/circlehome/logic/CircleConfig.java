/*
 * Supplies one shared configuration object whose four overridden getters hand BaseConfig fixed key
 * strings; how BaseConfig uses them is decided there.
 */
package com.telleria.circlehome.logic;

import config.BaseConfig;

/**
 * Config singleton
 */
public class CircleConfig extends BaseConfig {
	private static CircleConfig instance = null;
	
	/**
	 * Gets the singleton instance.
	 * @return instance.
	 */
	public static CircleConfig getInstance() {
		// Created lazily on the first call; later calls return the same object.
		if (instance == null) {
			instance = new CircleConfig();
		}
		return instance;
	}

	@Override
	protected String getKeyA() {
		return "NQb1hILf";
	}

	@Override
	protected String getKeyB() {
		return "WsE6tzLb";
	}

	@Override
	protected String getKeyC() {
		return "yK5CAsDN";
	}

	@Override
	protected String getKeyD() {
		return "DNRjENM+";
	}

}
