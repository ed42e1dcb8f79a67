package jalvanix;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The listener methods registered with a surface. handle calls every one of them with the same
 * arguments.
 */
public class RegisteredMethods {

	Object owner;
	ArrayList<Object> objects = new ArrayList<Object>();
	ArrayList<Method> methods = new ArrayList<Method>();

	public RegisteredMethods(Object owner) {
		this.owner = owner;
	}

	public void add(Object object, Method method) {
		objects.add(object);
		methods.add(method);
	}

	public void handle(Object[] args) {
		for (int i = 0; i < methods.size(); i++) {
			try {
				methods.get(i).invoke(objects.get(i), args);
			} catch (Exception e) {
				System.err.println("JalvaNix: Couldn't invoke " + methods.get(i).getName() + " for " + owner.getClass().getName());
				e.printStackTrace();
			}
		}
	}
}
