package com.ralletor.bg.core.server.ui.general;

/**
 * A component that releases its listeners and references when its window goes away
 * (see BG_TFree).
 */
public interface BG_IFreeable {
	public void BGFree();
}
