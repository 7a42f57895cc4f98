/*
 * Stand-in for the device's OpenGL ES: a GL10 that answers glGetString with a renderer name and
 * does nothing for the void calls (glViewport) that the Renderer makes.
 */
package stubs;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public final class StandInGL {
	private StandInGL() {
	}

	public static GL10 create() {
		// Every string query gives this one name, while a real glGetString answers each constant
		// differently.
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> method.getReturnType() == String.class ? "Stand-in GL" : null);
	}
}
