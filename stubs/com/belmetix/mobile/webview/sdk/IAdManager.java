/*
 * Stand-in for the Belmetix ad SDK, which is not available here: its ad manager's interface.
 * a(RegistrationMode) registers, f() registers, g() unregisters, e() tells whether it is registered.
 */
package com.belmetix.mobile.webview.sdk;

public interface IAdManager {

	enum RegistrationMode {
		RegistrationAtLaunch
	}

	void a(RegistrationMode mode);

	boolean e();

	void f();

	void g();
}
