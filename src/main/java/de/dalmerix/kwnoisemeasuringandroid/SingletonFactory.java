package de.dalmerix.kwnoisemeasuringandroid;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps at most one instance per class, keyed by its Class object; each instance is created
 * reflectively through the class's accessible no-argument constructor.
 */
public class SingletonFactory {

	private static final Map<Class<?>, Object> singletons = new HashMap<Class<?>, Object>();

	/**
	 * Erzeugt ein Singleton dieser Klasse, falls noch keines vorhanden ist.
	 * Schlägt die Erzeugung fehl, wird kein Singleton abgelegt.
	 * 
	 * @param clazz
	 */
	public static void makeSingleton(Class<?> clazz) {
		Object singleton = SingletonFactory.getSingleton(clazz);
		if (singleton == null) {
			try {
				// On InstantiationException or IllegalAccessException nothing is stored, so a
				// later call tries creating it again.
				SingletonFactory.singletons.put(clazz, clazz.newInstance());
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	public static Object getSingleton(Class<?> clazz) {
		return SingletonFactory.singletons.get(clazz);
	}

	/**
	 * Gibt ein Singleton dieser Klasse zurück. Wenn noch nicht vorhanden
	 * wird dieses nun erzeugt
	 * 
	 * @param clazz
	 * @return das Singleton oder NULL, wenn es nicht erzeugt werden konnte
	 */
	public static <T> T getSingletonOrMakeNew(Class<T> clazz) {

		if (!haveSingleton(clazz)) {
			SingletonFactory.makeSingleton(clazz);
		}

		return clazz.cast(SingletonFactory.singletons.get(clazz));
	}

	public static boolean haveSingleton(Class<?> clazz) {
		return SingletonFactory.getSingleton(clazz) != null;
	}

	public static void deleteAllSingletons() {
		SingletonFactory.singletons.clear();
	}
}
