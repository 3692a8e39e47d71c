/*
 * Process-wide key-value settings store that extends Hashtable and saves itself to one fixed file
 * through Java object serialization. getmInstance creates the single instance on first use,
 * reading the file through initConfig and falling back to an empty table when that read fails.
 * Typed G and P accessors all route through iget and iput. Changes stay in memory until PWrite
 * serializes the whole table, loadConfig merges the file's entries back in, and clear empties both
 * the table and the file.
 */
package com.pridato.android.bailin.client.ui.components;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Config extends Hashtable<Object, Object> {
	private static final long serialVersionUID = 1L;
	private static final String CONFIG_FILE_NAME = "/config.plist";
	private static final String CONFIG_FILE_ROOT = "/data/data/com.pridato.android.bailin/";
	private static String mConfigFile = CONFIG_FILE_ROOT + CONFIG_FILE_NAME;
	private static final String TAG = Config.class.getSimpleName();
	private static Config mInstance = null;

	private Config() {
		super();
	}

	public static String getConfigFilePath() {
		return mConfigFile;
	}

	/**
	 * Lazily builds the shared instance: the saved table if the file deserializes, otherwise a new
	 * empty one.
	 */
	public static Config getmInstance() {
		if (mInstance != null) {
			return mInstance;
		} else {
			Config config = initConfig();
			if (config == null)
				mInstance = new Config();
			else
				mInstance = config;
			// Runs only when the instance is first created, so the flag is set whether or not
			// anything was read from the file.
			mInstance.PBool("IsSmartPhone", true);
			return mInstance;
		}
	}

	private static Config initConfig() {
		Config ans;
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(getConfigFilePath()));

			// A file holding some other type fails this cast, and the resulting exception is
			// handled like a missing file.
			ans = (Config) ois.readObject();
			ois.close();

			Log.e(TAG, "ois read object" + ans.toString());

		} catch (Exception e) {
			ans = null;
		}
		return ans;
	}

	/**
	 * Hashtable.get throws NullPointerException on a null key, so a null key returns defaultValue,
	 * as does an absent key. Hashtable cannot hold null values, so null here always means absent.
	 */
	public Object iget(String key, Object defaultValue) {
		Object ans = null;
		try {
			ans = get(key);
		} catch (NullPointerException e) {
			ans = null;
		}
		if (ans == null)
			return defaultValue;
		else
			return ans;
	}

	public boolean iput(String key, Object value) {
		if (key == null || value == null)
			return false;
		Object old = null;
		try {
			old = get(key);
		} catch (NullPointerException e) {
			old = null;
		}
		// This compares references, not equals: putting an autoboxed Integer 1000 twice gives two
		// distinct objects, so both calls store and return true, while Integer 100 comes from the
		// box cache and the second call returns false.
		boolean ans = (old != value);
		if (ans) {
			put(key, value);
		}
		return ans;
	}

	/**
	 * Each typed getter casts whatever is stored, so a key holding another type throws
	 * ClassCastException.
	 */
	public String GString(String key, String defaultValue) {
		return (String) iget(key, defaultValue);
	}

	public boolean PString(String key, String value) {
		return iput(key, value);
	}

	public Integer GInt(String key, Integer defaultValue) {
		return (Integer) iget(key, defaultValue);
	}

	public boolean PInt(String key, Integer value) {
		return iput(key, value);
	}

	/**
	 * The result is unboxed to float, so an absent key with a null default throws
	 * NullPointerException.
	 */
	public float GFloat(String key, Float defaultValue) {
		return (Float) iget(key, defaultValue);
	}

	public boolean PFloat(String key, Float value) {
		return iput(key, value);
	}

	public boolean GBool(String key, Boolean defaultValue) {
		return (Boolean) iget(key, defaultValue);
	}

	public boolean PBool(String key, Boolean value) {
		return iput(key, value);
	}

	/**
	 * Returns null when the key is absent, since there is no default to fall back on.
	 */
	public ArrayList<?> GArray(String key) {
		return (ArrayList<?>) iget(key, null);
	}

	public boolean PArray(String key, ArrayList<?> value) {
		return iput(key, value);
	}

	public Hashtable<?, ?> GDictionary(String key) {
		return (Hashtable<?, ?>) iget(key, null);
	}

	public boolean PDictionary(String key, Hashtable<?, ?> value) {
		return iput(key, value);
	}

	/**
	 * Copies the file's entries over this table: keys in the file overwrite current values, and
	 * keys only in memory are kept. Returns false, changing nothing, if the file cannot be read.
	 */
	public boolean loadConfig() {
		Config config = initConfig();
		if (config == null)
			return false;
		Set<?> sets = config.entrySet();
		Iterator<?> iterator = sets.iterator();
		Map.Entry<?, ?> e;
		while (iterator.hasNext()) {
			e = (Map.Entry<?, ?>) iterator.next();
			put(e.getKey(), e.getValue());
		}
		return true;
	}

	/**
	 * Overwrites the file with the full table; IO errors go to the caller.
	 */
	public void PWrite() throws FileNotFoundException, IOException {
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(getConfigFilePath()));

		oos.writeObject(this);

		oos.close();
	}

	/**
	 * Deleting the file as well means a later loadConfig, or a fresh process, finds no saved
	 * settings. The result of delete is ignored.
	 */
	@Override
	public synchronized void clear() {
		super.clear();
		
		
		File file = new File(getConfigFilePath());
		file.delete();
	}
}
