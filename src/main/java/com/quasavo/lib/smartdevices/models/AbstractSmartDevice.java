/*
 * Holds the base fields every device model shares and moves them between a builder, JSON and other
 * models. A builder collects values, from its init methods or fromJSON, and build passes it to the
 * constructor. save writes the fields back under the Keys.DeviceBaseSpec names, and subclasses
 * extend save and their builders' fromJSON for their own fields. copy takes every base field from
 * another model, while update is left to subclasses.
 */
package com.quasavo.lib.smartdevices.models;

import com.quasavo.lib.smartdevices.content.DeviceProfile;
import com.quasavo.lib.smartdevices.content.DeviceProfile.Identity;
import com.quasavo.lib.smartdevices.content.Keys;
import com.quasavo.lib.util.SLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractSmartDevice implements ISmartDevice {
	/**
	 * Built per instance from the runtime class, so a light model logs as sd.QuasavoLightDevice.
	 */
	protected final String TAG = "sd." + this.getClass().getSimpleName();
	private String provider;
	private int type;
	private String name;
	private String deviceId;
	/**
	 * Declared as wrappers but only set through the boolean setters, which the constructor always
	 * calls, so the getters never unbox null.
	 */
	private Boolean available;
	private Boolean authorized;
	protected DeviceProfile.Identity identity = DeviceProfile.Identity.Unknown;

	public AbstractSmartDevice(AbstractSmartDeviceBuilder builder) {
		setProvider(builder.mProvider);
		setType(builder.type);
		setName(builder.name);
		setDeviceId(builder.deviceId);
		setAvailable(builder.available);
		setAuthorized(builder.authorized);
		setIdentity(builder.identity);
	}

	protected void setProvider(String providerName) {
		provider = providerName;
	}

	public String getProvider() {
		return provider;
	}
	
	public void setType(int type){
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	protected void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	protected void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}
	
	protected void setAvailable(boolean available){
		this.available = available;
	}
	
	public boolean isAvailable()
	{
		return available;
	}
	
	public boolean isAuthorized()
	{
		return authorized;
	}

	public void setAuthorized(boolean authorized)
	{
		this.authorized = authorized;
	}
	
	public void setIdentity(Identity identity) {
		// A null identity, such as one from an unknown code, is stored as Unknown.
		this.identity = (identity == null) ? Identity.Unknown : identity;
	}
	
	public Identity getIdentity(){
		return identity;
	}
	
	/**
	 * Writes identity as its integer code, not its name.
	 */
	protected void save(JSONObject jsonObj) throws JSONException {
		jsonObj.put(Keys.DeviceBaseSpec.PROVIDER, provider);
		jsonObj.put(Keys.DeviceBaseSpec.TYPE, type);
		jsonObj.put(Keys.DeviceBaseSpec.NAME, name);
		jsonObj.put(Keys.DeviceBaseSpec.DEVICE_ID, deviceId);
		jsonObj.put(Keys.DeviceBaseSpec.AVAILABLE, available);
		if (identity == null) {
			jsonObj.put(Keys.DeviceBaseSpec.IDENTITY, Identity.Unknown.getValue());
		} else
			jsonObj.put(Keys.DeviceBaseSpec.IDENTITY, identity.getValue());
		jsonObj.put(Keys.DeviceBaseSpec.AUTHORIZED, authorized);
	}

	/**
	 * Returns null instead of a partial object when save throws, so callers must check the result.
	 */
	public JSONObject toJSON() {
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			save(jsonObj);
		} catch (JSONException je) {
			SLog.w(TAG, "toJSON fail", je);
			jsonObj = null;
		}

		return jsonObj;
	}

	public abstract void update(ISmartDevice device);

	@Override
	public String toString() {
		return "A.sd{au=" + authorized + ",av=" + available + ",i=" + identity
				+ ",t=" + type + ",p='" + provider + "',n='" + name + "',id='"
				+ deviceId + "'}";
	}
	
	@Override
	public void copy(ISmartDevice another) {
		setProvider(another.getProvider());
		setType(another.getType());
		setName(another.getName());
		setDeviceId(another.getDeviceId());
		setAvailable(another.isAvailable());
		setAuthorized(another.isAuthorized());
		// Unlike BaseSmartDevice.update, this also overwrites the identity when the other model's
		// is Unknown.
		setIdentity(another.getIdentity());
	}
	
	public static abstract class AbstractSmartDeviceBuilder<T extends AbstractSmartDevice> {
		protected final String TAG = "asdb." + this.getClass().getSimpleName();
		protected String mProvider;
		protected int type;
		protected String name;
		protected String deviceId;
		protected boolean available;
		protected Identity identity;
		protected boolean authorized;
		
		public abstract T build();
		
		/**
		 * Reads every base key with opt getters, so a missing type becomes 0 and a missing
		 * available becomes false, then builds. Subclass builders call this for the base fields
		 * and then build again with their own fields set.
		 */
		public T fromJSON(JSONObject jsonObject) {
			String provider = jsonObject.optString(Keys.DeviceBaseSpec.PROVIDER);
			initProvider(provider);
			
			int type = jsonObject.optInt(Keys.DeviceBaseSpec.TYPE);
			initType(type);
		
			String name = jsonObject.optString(Keys.DeviceBaseSpec.NAME);
			initName(name);
			
			String deviceId = jsonObject.optString(Keys.DeviceBaseSpec.DEVICE_ID);
			initId(deviceId);
			
			boolean available = jsonObject.optBoolean(Keys.DeviceBaseSpec.AVAILABLE);
			initAvailable(available);
			
			Boolean authorized = null;
			if (jsonObject.has(Keys.DeviceBaseSpec.AUTHORIZED)) {
				authorized = jsonObject.optBoolean(Keys.DeviceBaseSpec.AUTHORIZED);
			} else {
				SLog.w(TAG, "AUTHORIZED not found");
			}
			
			// a missing key falls back to not authorized
			initAuthorized(authorized != null && authorized);
			
			// Identity falls back to the Unknown code 0 when absent; a present code such as 7
			// makes idToIdentity return null, which setIdentity then stores as Unknown.
			int identity = Identity.Unknown.getValue();
			if (jsonObject.has(Keys.DeviceBaseSpec.IDENTITY))
				identity = jsonObject.optInt(Keys.DeviceBaseSpec.IDENTITY);
			else
				SLog.w(TAG, "IDENTITY not found");

			initIdentity(Identity.idToIdentity(identity));
			return build();
		}
		
		/**
		 * Each initializer returns this as the base builder type, so a chain that needs subclass
		 * initializers must call those first.
		 */
		public AbstractSmartDeviceBuilder initProvider(String provider) {
			this.mProvider = provider;
			return this;
		}
		
		public AbstractSmartDeviceBuilder initType(int type) {
			this.type = type;
			return this;
		}
		
		public AbstractSmartDeviceBuilder initName(String name) {
			this.name = name;
			return this;
		}
		
		public AbstractSmartDeviceBuilder initId(String id) {
			this.deviceId = id;
			return this;
		}
		
		public AbstractSmartDeviceBuilder initAuthorized(boolean authorized) {
			this.authorized = authorized;
			return this;
		}
		
		public AbstractSmartDeviceBuilder initAvailable(boolean available) {
			this.available = available;
			return this;
		}
		
		public AbstractSmartDeviceBuilder initIdentity(Identity identity){
			this.identity = identity;
			return this;
		}
	}
}
