package com.pridato.android.bangongweixiu.client.ui.components;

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
	// For Log
	private static final String TAG = Config.class.getSimpleName();
	// 配置文件名称和目录
	private static final String CONFIG_FILE_NAME = "/config.plist";
	private static final String CONFIG_FILE_ROOT = "/data/data/com.pridato.android.bangongweixiu/";
	// 配置文件路径
	private static String mConfigFile = CONFIG_FILE_ROOT + CONFIG_FILE_NAME;

	/**
	 * getConfigFilePath 用于获取配置文件路径.
	 * @return 配置文件路径
	 */
	public static String getConfigFilePath() {
		return mConfigFile;
	}

	// Config实例.
	private static Config mInstance = null;
	/**
	 * Lazy and unsynchronized. The first call reads the file, and every later call returns the
	 * same object. The IsSmartPhone flag is set in memory only; it reaches the file only if PWrite
	 * is called.
	 */
	public static Config getmInstance() {
		if (null == mInstance) {
			Config oldConfig = initConfig();
			if ( null == oldConfig ) {
				// If we can not find original file, create a new one
				mInstance = new Config();
			} else {
				// We find original config, so set it as current instance.
				mInstance = oldConfig;
			}
			// 设置为智能机
			mInstance.PBool("IsSmartPhone", true);
		}
		return mInstance;
	}

	@SuppressWarnings("rawtypes")
	private static Config initConfig() {
		Config config = null;
		
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
					getConfigFilePath()));
			config = (Config) ois.readObject();
			ois.close();
			
			Log.e(TAG, "ois read object" + config.toString());
		} catch (Exception e) {
			config = null;
		}

		return config;
	}

	private Config() {
	}

	@SuppressWarnings("static-access")
	public Object iget(String key, Object defVal) {
		Object obj = null;

		try {
			obj = this.get(key);
		} catch (NullPointerException npe) {
		}
		// null means doesnt exist
		if (obj != null) {
			return obj;
		}

		// return default value
		return defVal;
	}

	/**
	 * Returns false and stores nothing for a null key or value. A value counts as unchanged only
	 * when it is the same object reference, so an equal but distinct object, such as a new String
	 * with the same text, is still stored and reported as new.
	 */
	public boolean iput(String key, Object val) {
		if (key == null || val == null) {
			return false;
		}

		boolean isReallyNewInfo = true;
		Object oldVal = null;
		try {
			oldVal = this.get(key);
			if (oldVal == val) {
				isReallyNewInfo = false;
			}
		} catch (NullPointerException npe) {
		}

		if (isReallyNewInfo) {
			this.put(key, val);
		}
		return isReallyNewInfo;
	}

	// 读取
	public String GString(String key, String defVal) {
		// Throws ClassCastException if the key holds a value of another type; the other typed
		// getters share this rule.
		return (String) this.iget(key, defVal);
	}

	// 写入
	public boolean PString(String key, String val) {
		return this.iput(key, val);
	}

	// 读取
	public Integer GInt(String key, Integer defVal) {
		return (Integer) this.iget(key, defVal);
	}

	// 写入
	public boolean PInt(String key, Integer val) {
		return this.iput(key, val);
	}

	// 读取
	public float GFloat(String key, Float defVal) {
		// The return type is primitive, so the value is unboxed. When the key is absent, defVal
		// must be non-null; the same holds for GBool.
		return (Float) this.iget(key, defVal);
	}

	// 写入
	public boolean PFloat(String key, Float val) {
		return this.iput(key, val);
	}

	// 读取
	public boolean GBool(String key, Boolean defVal) {
		return (Boolean) this.iget(key, defVal);
	}

	// 写入
	public boolean PBool(String key, Boolean val) {
		return this.iput(key, val);
	}

	// 读取
	public ArrayList<?> GArray(String key) {
		// Returns null when the key is absent, because there is no default to fall back on.
		return (ArrayList<?>) this.iget(key, null);
	}

	// 写入
	public boolean PArray(String key, ArrayList<?> val) {
		return this.iput(key, val);
	}

	// 读取
	public Hashtable<?, ?> GDictionary(String key) {
		return (Hashtable<?, ?>) this.iget(key, null);
	}

	// 写入
	public boolean PDictionary(String key, Hashtable<?, ?> val) {
		return this.iput(key, val);
	}

	@SuppressWarnings("unchecked")
	public boolean loadConfig() {
		Config oldConfig = initConfig();
		if (null == oldConfig) {
			return false;
		} else {
			Set<?> set = oldConfig.entrySet();
			Iterator<?> iterator = set.iterator();
			while (iterator.hasNext()) {
				Map.Entry<Object, Object> s = (Map.Entry<Object, Object>) iterator
						.next();
				this.put(s.getKey(), s.getValue());
			}
			return true;
		}
	}

	// 写
	public void PWrite() throws FileNotFoundException, IOException {
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(
				getConfigFilePath()));
		oos.writeObject(this);
		oos.close();
	}

	@Override
	public synchronized void clear() {
		// clear config data firstly
		super.clear();
		// clear config file secondly
		File kfile = new File(getConfigFilePath());
		kfile.delete();
	}
}
