/*
 * Stand-in for the device's OpenGL ES: a GL10 that answers glGetString with a renderer name and
 * does nothing else, for the host's surface calls to the Renderer.
 */
package stubs;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public final class StandInGL {
	private StandInGL() {
	}

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> {
					Class<?> type = method.getReturnType();
					if (type == String.class) {
						return "Stand-in GL";
					}
					return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
				});
	}
}
