/*
 * One callback that passes a value the user changed, typed as Object.
 */
package com.jallanor;

public interface OnEdit {
	void edited(Object obj);
}
