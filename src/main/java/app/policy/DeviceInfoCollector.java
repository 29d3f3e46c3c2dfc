/*
 * Builds a JSON report of the device's state for a management command. collectInfo queries system
 * services one after another (settings, the Google Services Framework provider, build constants,
 * Wi-Fi, Bluetooth, telephony, connectivity, location, storage, packages, battery, accounts and
 * subscriptions) and puts each into its own section of one root object, which it returns inside a
 * CommandResult. The policy section comes from getPolicyJson, which reshapes the Bundle from
 * PolicyController, and networkInfoToJson renders each connectivity entry. The telephony and
 * location sections are still added, empty, when their permission is missing, while SimCards is
 * left out below API 22. getPermissionGrants is a separate query for per-package permission grant
 * states.
 */
package app.policy;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import in.pribelix.mdm.MDMDeviceAdminReceiver;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.mdm.MdmPreferences;
import app.policy.rules.ApplicationRestrictionsPolicy;
import app.util.DevicePolicyUtils;
import device.Logger;
import device.MacAddressProvider;
import mdm.client.CommandResult;

public final class DeviceInfoCollector {

	/**
	 * Admin receiver component that identifies this agent to DevicePolicyManager; it is used for
	 * the MAC lookup, the reset-password token check and the GET_ACCOUNTS self-grant.
	 */
	private final ComponentName adminComponent;
	private final DevicePolicyManager devicePolicyManager;
	private final Context context;

	public DeviceInfoCollector(Context context) {
		this.context = context;
		this.adminComponent = MDMDeviceAdminReceiver.getComponentName(context);
		this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	/**
	 * Assembles the root object section by section in a fixed order and wraps it in a
	 * CommandResult; a JSONException from any put propagates to the caller instead of yielding a
	 * partial report.
	 */
	public final CommandResult collectInfo() throws JSONException {
		JSONObject root = new JSONObject();


		// Read from secure settings and put as is; a null result leaves the key out, because
		// JSONObject.put removes a key whose value is null.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		root.put("ANDROID_ID", androidId);

		String gsfAndroidId = null;
		// Google Services Framework android id, reported as hex
		final Uri GSF_CONTENT_URI = Uri.parse("content://com.google.android.gsf.gservices");
		// The query passes "android_id" as the selection arguments with no projection; only the
		// second column of the first row is read.
		Cursor cursor = context.getContentResolver().query(GSF_CONTENT_URI, null, null, new String[] {"android_id"}, null);
		if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() >= 2) {
			try {
				// The value is parsed as a decimal long and rendered in lowercase hex, e.g. "255"
				// becomes "ff"; text that is not a number leaves gsfAndroidId null.
				gsfAndroidId = Long.toHexString(Long.parseLong(cursor.getString(1)));
			} catch (NumberFormatException e) {
				gsfAndroidId = null;
			}
		}
		// Closed whether or not it held a usable row.
		if (cursor != null) {
			cursor.close();
		}
		// With no provider, no row, fewer than two columns or a failed parse, gsfAndroidId is null
		// and the key is removed rather than written.
		root.put("GSF_ANDROID_ID", gsfAndroidId);

		JSONObject build = new JSONObject();
		// Build strings go through putIfKnown, which drops the platform's "unknown" placeholder;
		// SDK_INT and TIME are numbers and are always written.
		putIfKnown(build, "VERSION.CODENAME", Build.VERSION.CODENAME);
		putIfKnown(build, "VERSION.INCREMENTAL", Build.VERSION.INCREMENTAL);
		putIfKnown(build,  "VERSION.RELEASE", Build.VERSION.RELEASE);
		build.put("VERSION.SDK_INT", (long) Build.VERSION.SDK_INT);
		putIfKnown(build, "BOARD", Build.BOARD);
		putIfKnown(build, "BOOTLOADER", Build.BOOTLOADER);
		putIfKnown(build, "BRAND", Build.BRAND);
		putIfKnown(build, "CPU_ABI", Build.CPU_ABI);
		putIfKnown(build, "CPU_ABI2", Build.CPU_ABI2);
		putIfKnown(build, "DEVICE", Build.DEVICE);
		putIfKnown(build, "DISPLAY", Build.DISPLAY);
		putIfKnown(build, "FINGERPRINT", Build.FINGERPRINT);
		putIfKnown(build, "HARDWARE", Build.HARDWARE);
		putIfKnown(build, "HOST", Build.HOST);
		putIfKnown(build, "ID", Build.ID);
		putIfKnown(build, "MANUFACTURER", Build.MANUFACTURER);
		putIfKnown(build, "MODEL", Build.MODEL);
		putIfKnown(build, "PRODUCT", Build.PRODUCT);
		putIfKnown(build, "RADIO", Build.RADIO);
		putIfKnown(build, "TAGS", Build.TAGS);
		build.put("TIME", Build.TIME);
		putIfKnown(build, "TYPE", Build.TYPE);
		putIfKnown(build, "USER", Build.USER);

		root.put("Build", build);

		JSONObject wifiManager = new JSONObject();
		JSONArray wifiConfigurationArray = new JSONArray();
		// The MAC comes from MacAddressProvider, given the admin component, not from WifiManager.
		String macAddress = MacAddressProvider.getMacAddress(context, adminComponent);
		wifiManager.put("MacAddress", macAddress);
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// getConfiguredNetworks can return null, which leaves WifiConfiguration as an empty array;
		// a null BSSID or SSID only drops that key from its entry.
		List<WifiConfiguration> wifiConfigurations = wifi.getConfiguredNetworks();
		if (wifiConfigurations != null) {
			for (WifiConfiguration config : wifiConfigurations) {
				JSONObject wifiConfigurationJson = new JSONObject();
				wifiConfigurationJson.put("BSSID", config.BSSID);
				wifiConfigurationJson.put("SSID", config.SSID);
				wifiConfigurationArray.put(wifiConfigurationJson);
			}
		}
		wifiManager.put("WifiConfiguration", wifiConfigurationArray);

		root.put("WifiManager", wifiManager);

		JSONObject bluetoothAdapter = new JSONObject();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// An empty string rather than a missing key when there is no adapter or Bluetooth is off,
		// so Address is always present.
		String bluetoothAddress = "";
		if (adapter != null && adapter.isEnabled()) {
			bluetoothAddress = adapter.getAddress();
		}
		bluetoothAdapter.put("Address", bluetoothAddress);

		root.put("BluetoothAdapter", bluetoothAdapter);

		JSONObject telephonyManager = new JSONObject();

		// Read once, this gates IMEI, MEID, SimSerialNumber and SubscriberId below.
		boolean isProfileOwner = DevicePolicyUtils.isProfileOwner(context);

		int permReadPhoneState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
		// Without READ_PHONE_STATE the whole block is skipped and TelephonyManager is written as
		// an empty object.
		if (permReadPhoneState == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// IMEI and MEID need API 26; on API 31, for example, a device owner reads them while a
			// profile owner skips both.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					// skipped for profile owners above Android 11
					&& (!isProfileOwner || Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)) {
				String imei = telephony.getImei();
				putStringIfNotNull(telephonyManager, "IMEI", imei);
				String meid = telephony.getMeid();
				putStringIfNotNull(telephonyManager, "MEID", meid);
			}
			String deviceSoftwareVersion = telephony.getDeviceSoftwareVersion();
			putStringIfNotNull(telephonyManager, "DeviceSoftwareVersion", deviceSoftwareVersion);
			String line1Number = telephony.getLine1Number();
			putStringIfNotNull(telephonyManager, "Line1Number", line1Number);
			String networkCountryIso = telephony.getNetworkCountryIso();
			putStringIfNotNull(telephonyManager, "NetworkCountryIso", networkCountryIso);
			String networkOperator = telephony.getNetworkOperator();
			putStringIfNotNull(telephonyManager, "NetworkOperator", networkOperator);
			String networkOperatorName = telephony.getNetworkOperatorName();
			putStringIfNotNull(telephonyManager, "NetworkOperatorName", networkOperatorName);
			int networkType = telephony.getNetworkType();
			// Only the types listed map to names; any other value, such as LTE, stays "UNKNOWN".
			String networkTypeName = "UNKNOWN";
			switch (networkType) {
				case TelephonyManager.NETWORK_TYPE_CDMA:
					networkTypeName = "CDMA"; break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					networkTypeName = "EDGE"; break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					networkTypeName = "EVDO_0"; break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					networkTypeName = "EVDO_A"; break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					networkTypeName = "GPRS"; break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					networkTypeName = "HSDPA"; break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					networkTypeName = "HSPA"; break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					networkTypeName = "HSUPA"; break;
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					networkTypeName = "1xRTT"; break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					networkTypeName = "UMTS"; break;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					networkTypeName = "IDEN"; break;
			}
			putStringIfNotNull(telephonyManager, "NetworkType", networkTypeName);
			int phoneType = telephony.getPhoneType();
			// PHONE_TYPE_SIP and any other value are reported as "UNKNOWN".
			String name = "UNKNOWN";
			switch (phoneType) {
				case TelephonyManager.PHONE_TYPE_CDMA:
					name = "CDMA";
					break;
				case TelephonyManager.PHONE_TYPE_GSM:
					name = "GSM";
					break;
				case TelephonyManager.PHONE_TYPE_NONE:
					name = "NONE";
					break;
			}
			putStringIfNotNull(telephonyManager, "PhoneType" ,name);
			String simCountryIso = telephony.getSimCountryIso();
			putStringIfNotNull(telephonyManager, "SimCountryIso", simCountryIso);
			String simOperator = telephony.getSimOperator();
			putStringIfNotNull(telephonyManager, "SimOperator", simOperator);
			String simOperatorName = telephony.getSimOperatorName();
			putStringIfNotNull(telephonyManager, "SimOperatorName", simOperatorName);
			// Same profile-owner gate as for IMEI, but without the API 26 floor.
			if (!isProfileOwner || Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
				String simSerialNumber = telephony.getSimSerialNumber();
				putStringIfNotNull(telephonyManager, "SimSerialNumber", simSerialNumber);
			}
			int simState = telephony.getSimState();
			// Unlisted states, such as SIM_STATE_UNKNOWN or SIM_STATE_NOT_READY, are reported as
			// "UNKNOWN".
			String simStateName = "UNKNOWN";
			switch (simState) {
				case TelephonyManager.SIM_STATE_ABSENT:
					simStateName = "ABSENT";
					break;
				case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
					simStateName = "NETWORK_LOCKED";
					break;
				case TelephonyManager.SIM_STATE_PIN_REQUIRED:
					simStateName = "PIN_REQUIRED";
					break;
				case TelephonyManager.SIM_STATE_PUK_REQUIRED:
					simStateName = "PUK_REQUIRED";
					break;
				case TelephonyManager.SIM_STATE_READY:
					simStateName = "READY";
					break;
			}
			putStringIfNotNull(telephonyManager, "SimState", simStateName);
			if (!isProfileOwner || Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
				String subscriberId = telephony.getSubscriberId();
				putStringIfNotNull(telephonyManager, "SubscriberId", subscriberId);
			}
			String voiceMailNumber = telephony.getVoiceMailNumber();
			putStringIfNotNull(telephonyManager, "VoiceMailNumber", voiceMailNumber);
			// Booleans are put directly, so both keys are always present when the permission is
			// held.
			telephonyManager.put("IccCard", telephony.hasIccCard());
			boolean networkRoaming = telephony.isNetworkRoaming();
			telephonyManager.put("NetworkRoaming", networkRoaming);
		}
		root.put("TelephonyManager", telephonyManager);

		JSONObject connectivityManager = new JSONObject();
		JSONArray allNetworkInfos = new JSONArray();
		ConnectivityManager cnnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active; networkInfoToJson then
		// yields an empty object.
		NetworkInfo activeNetworkInfo = cnnMgr.getActiveNetworkInfo();
		connectivityManager.put("ActiveNetworkInfo", networkInfoToJson(activeNetworkInfo));
		// Each entry becomes one array element, in the same shape as ActiveNetworkInfo.
		NetworkInfo[] allNetworkInfo = cnnMgr.getAllNetworkInfo();
		for (NetworkInfo info : allNetworkInfo) {
			allNetworkInfos.put(networkInfoToJson(info));
		}
		connectivityManager.put("AllNetworkInfo", allNetworkInfos);
		root.put("ConnectivityManager", connectivityManager);

		JSONObject locationManager = new JSONObject();
		int permFineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
		// Without ACCESS_FINE_LOCATION the LocationManager section is written empty.
		if (permFineLocation == PackageManager.PERMISSION_GRANTED) {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			String provider;
			// GPS is preferred, then network, then whatever getBestProvider picks among enabled
			// providers with empty criteria; that last call can return null, which skips the
			// lookup.
			if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				provider = LocationManager.GPS_PROVIDER;
			} else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				provider = LocationManager.NETWORK_PROVIDER;
			} else {
				// Best provider
				Criteria criteria = new Criteria();
				provider = manager.getBestProvider(criteria, true);
			}
			if (provider != null) {
				// Only the cached last fix is read and no update is requested, so the section
				// stays empty when no fix is cached.
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					// Every value is stored as a string via String.valueOf; Time is the fix's UTC
					// time in milliseconds.
					locationManager.put("Latitude", String.valueOf(location.getLatitude()));
					locationManager.put("Longitude", String.valueOf(location.getLongitude()));
					locationManager.put("Accuracy", String.valueOf(location.getAccuracy()));
					locationManager.put("Altitude", String.valueOf(location.getAltitude()));
					locationManager.put("Time", String.valueOf(location.getTime()));
					locationManager.put("Speed", String.valueOf(location.getSpeed()));
					locationManager.put("Bearing", String.valueOf(location.getBearing()));
				}
			}
		}
		root.put("LocationManager", locationManager);

		JSONObject storageInformation = new JSONObject();
		{
			File internalDataFolder = Environment.getDataDirectory();
			StatFs internalDataFolderStat = new StatFs(internalDataFolder.getPath());
			long blockSize = internalDataFolderStat.getBlockSizeLong();
			long blockCount = internalDataFolderStat.getBlockCountLong();
			long availableBlocks = internalDataFolderStat.getAvailableBlocksLong();
			// Sizes in bytes are block count times block size, e.g. 1,000,000 blocks of 4096 bytes
			// give 4,096,000,000; the available figure counts only blocks usable by apps.
			long internalMaximumStorage = blockCount * blockSize;
			long internalAvailableStorage = availableBlocks * blockSize;
			storageInformation.put("internal_maximum_storage", internalMaximumStorage);
			storageInformation.put("internal_available_storage", internalAvailableStorage);
		}
		root.put("StorageInformation", storageInformation);

		root.put("DevicePolicyManager", getPolicyJson());

		JSONArray packageManager = new JSONArray();
		{
			PackageManager pm = context.getPackageManager();
			List<PackageInfo> installedInformation = pm.getInstalledPackages(0);
			for (PackageInfo packageInfo : installedInformation) {
				ApplicationInfo application = packageInfo.applicationInfo;
				// Packages without FLAG_INSTALLED for this user are skipped.
				boolean isInstalled = (application.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
				if (!isInstalled) {
					continue;
				}

				JSONObject jsonPkg = new JSONObject();
				putIfNotNull(jsonPkg, "packageName", packageInfo.packageName);
				putIfNotNull(jsonPkg, "versionName", packageInfo.versionName);
				jsonPkg.put("versionCode", packageInfo.versionCode);
				// The label is a CharSequence, hence putIfNotNull rather than the String variant;
				// versionCode, flags and targetSdkVersion are ints and always written.
				putIfNotNull(jsonPkg, "application.label", application.loadLabel(pm));
				jsonPkg.put("application.flags", application.flags);
				jsonPkg.put("application.targetSdkVersion", application.targetSdkVersion);
				packageManager.put(jsonPkg);
			}
		}
		root.put("PackageManager", packageManager);

		JSONObject agent = new JSONObject();
		{
			agent.put("PackageName", context.getPackageName());
			try {
				// If the agent's own package cannot be found, VersionName and VersionCode are left
				// out and only an error is logged.
				PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				agent.put("VersionName", packageInfo.versionName);
				agent.put("VersionCode", packageInfo.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.error("Couldn't retrieve package information");
			}
			// Ownership is queried again here instead of reusing isProfileOwner from the telephony
			// step.
			boolean profileOwner = DevicePolicyUtils.isProfileOwner(context);
			agent.put("IsProfileOwner", profileOwner);
			boolean deviceOwner = DevicePolicyUtils.isDeviceOwner(context);
			agent.put("IsDeviceOwner", deviceOwner);
			MdmPreferences preferences = new MdmPreferences(context);
			agent.put("IsLockedDown", preferences.isAdminLocked());
		}
		root.put("Agent", agent);

		JSONObject deviceInformation = new JSONObject();
		// The token check needs API 26 and an owner app; otherwise ResetPasswordTokenIsActive is
		// absent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && DevicePolicyUtils.isAnyOwnerApp(context)) {
			boolean isPasswordTokenActive = devicePolicyManager.isResetPasswordTokenActive(adminComponent);
			deviceInformation.put("ResetPasswordTokenIsActive", isPasswordTokenActive);
			Logger.debug("Is reset password active? " + isPasswordTokenActive);
		}
		BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
		// BATTERY_PROPERTY_CAPACITY is the remaining charge in percent.
		int batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
		deviceInformation.put("BatteryLevel", batteryLevel);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// Needs API 28; the value is in milliseconds, or -1 when the device is not charging or
			// the time is unknown.
			deviceInformation.put("ComputeChargeTimeRemaining", batteryManager.computeChargeTimeRemaining());
		}

		root.put("DeviceInformation", deviceInformation);

		JSONObject emmInformation = new JSONObject();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Unset preferences give null values, which JSONObject.put removes, so only
		// emm_afw_user_status, with its "unprovisioned" default, is sure to appear.
		Map<String, String> map = new HashMap<>();
		map.put("emm_afw_user_id", preferences.getString("emm_afw_user_id", null));
		map.put("emm_afw_user_status", preferences.getString("emm_afw_user_status", "unprovisioned"));
		map.put("emm_afw_user_error", preferences.getString("emm_afw_user_error", null));
		map.put("emm_afw_device_hint", preferences.getString("emm_afw_device_hint", null));
		for (Map.Entry<String, String> entry : map.entrySet()) {
			emmInformation.put(entry.getKey(), entry.getValue());
		}
		String emmAfwEmailAddress = null;
		// The work account is looked up only when isAfwEnabled holds; otherwise
		// emm_afw_email_account is null and omitted.
		if (DevicePolicyUtils.isAfwEnabled(context)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// On API 23 and later, if GET_ACCOUNTS is not held, the agent requests the grant
				// for itself through the device policy API before getAccounts is called.
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
					devicePolicyManager.setPermissionGrantState(adminComponent, context.getPackageName(), Manifest.permission.GET_ACCOUNTS, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
				}
			}
			AccountManager accountMgr = AccountManager.get(context);
			Account[] accounts = accountMgr.getAccounts();
			for (Account account : accounts) {
				// The first account of type com.google.work is used, and its name is the address
				// reported.
				if ("com.google.work".equals(account.type)) {
					emmAfwEmailAddress = account.name;
					break;
				}
			}
		}
		emmInformation.put("emm_afw_email_account", emmAfwEmailAddress);

		root.put("EMM", emmInformation);

		// The SIM list needs API 22; on older devices SimCards is not in the report at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			JSONArray simCards = new JSONArray();
			SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
			if (subscriptionInfoList != null) {
				for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
					JSONObject simJson = new JSONObject();
					String iccId = subscriptionInfo.getIccId();
					// The ICCID is lowercased and any trailing run of 'f' characters stripped,
					// e.g. "12345FF" becomes "12345".
					iccId = iccId.toLowerCase().replaceAll("f+$", "");

					Logger.debug("sim iccId -> " + iccId);

					simJson.put("simId", iccId);
					String phoneNumber = subscriptionInfo.getNumber();
					// A null number removes phoneNumber from that SIM entry.
					simJson.put("phoneNumber", phoneNumber);
					simCards.put(simJson);
				}
			}
			root.put("SimCards", simCards);
		}

		CommandResult commandResult = new CommandResult();
		commandResult.setJson(root);
		return commandResult;
	}

	/**
	 * The policy in force, as the DevicePolicyManager section of the report: PolicyController's
	 * getPolicy with the keys that need their own conversion turned into the policy JSON shapes.
	 */
	public final JSONObject getPolicyJson() throws JSONException {
			PolicyController policyController = new PolicyController(context);
			Bundle policy = policyController.getPolicy();
			// Keys in this list are held back from the generic copy and handled by the blocks
			// below, each with its own JSON shape; a key added here without a matching block would
			// vanish from the report.
			List<String> skip = Arrays.asList(new String[] {
					"UserRestrictions",
					"CrossProfileIntentFilters",
					"ActiveAdmins",
					"ApplicationRestrictions",
					"PersistentPreferredActivity",
					"GlobalProxy"
			});
			JSONObject policyState = new JSONObject();
			for (String k : policy.keySet()) {
				if (skip.contains(k))
					continue;
				Object value = policy.get(k);
				// Every other value goes through JSONObject.wrap, which turns arrays, collections
				// and maps into JSON arrays and objects and keeps strings and primitives.
				policyState.put(k, JSONObject.wrap(value));
			}
			if (policy.containsKey("ActiveAdmins")) {
				JSONArray activeAdmins = new JSONArray();
				// Each admin entry is a Bundle reduced to its ClassName and PackageName.
				for (Parcelable parcelableAdmin : policy.getParcelableArrayList("ActiveAdmins")) {
					Bundle bundleAdmin = (Bundle) parcelableAdmin;
					JSONObject activeAdmin = new JSONObject();
					activeAdmin.put("ClassName", bundleAdmin.get("ClassName"));
					activeAdmin.put("PackageName", bundleAdmin.get("PackageName"));
					activeAdmins.put(activeAdmin);
				}
				policyState.put("ActiveAdmins", activeAdmins);
			}
			if (policy.containsKey("UserRestrictions")) {
				Bundle userRestrictions = policy.getBundle("UserRestrictions");
				JSONObject userRestrictionsBundle = new JSONObject();
				// Restriction values are wrapped one by one into a flat object with the same keys
				// as the Bundle.
				for (String k : userRestrictions.keySet()) {
					Object value = userRestrictions.get(k);
					userRestrictionsBundle.put(k, JSONObject.wrap(value));
				}
				policyState.put("UserRestrictions", userRestrictionsBundle);
			}
			if (policy.containsKey("CrossProfileIntentFilters")) {
				JSONArray crossProfileIntentFiltersArray = null;
				List<String> stringArrayList = policy.getStringArrayList("CrossProfileIntentFilters");
				if (stringArrayList != null) {
					crossProfileIntentFiltersArray = new JSONArray();
					for (String tmp : stringArrayList) {
						JSONObject crossProfileIntentFilter = new JSONObject();
						// Each entry is "action;;mimetype;;flags", e.g.
						// "android.intent.action.SEND;;text/plain;;2" gives that action, mimetype
						// text/plain and integer flags 2.
						String[] str = tmp.split(";;");
						crossProfileIntentFilter.put("action", str[0]);
						crossProfileIntentFilter.put("mimetype", str[1]);
						crossProfileIntentFilter.put("flags", Integer.parseInt(str[2]));
						crossProfileIntentFiltersArray.put(crossProfileIntentFilter);
					}
				}
				// wrap turns a null list into JSON null, so the key is kept with a null value when
				// the Bundle held no list.
				policyState.put("CrossProfileIntentFilters", JSONObject.wrap(crossProfileIntentFiltersArray));
			}
			if (policy.containsKey("ApplicationRestrictions")) {
				Bundle applicationRestrictionsMap = policy.getBundle("ApplicationRestrictions");
				JSONObject applicationRestrictionsBundle = new JSONObject();
				for (String packageName : applicationRestrictionsMap.keySet()) {
					Bundle applicationRestrictions = applicationRestrictionsMap.getBundle(packageName);
					// Each package's restriction Bundle is converted by
					// ApplicationRestrictionsPolicy.bundleToJson and keyed by package name.
					applicationRestrictionsBundle.put(packageName, ApplicationRestrictionsPolicy.bundleToJson(applicationRestrictions));
				}
				policyState.put("ApplicationRestrictions", applicationRestrictionsBundle);
			}
			if (policy.containsKey("PersistentPreferredActivity")) {
				JSONArray persistentPreferredActivityFiltersArray = null;
				List<String> stringArrayList = policy.getStringArrayList("PersistentPreferredActivity");
				if (stringArrayList != null) {
					persistentPreferredActivityFiltersArray = new JSONArray();
					for (String tmp : stringArrayList) {
						JSONObject persistentPreferredActivityFilter = new JSONObject();
						// Entries are "action;;mimetype;;application;;activity", four fields in
						// that order.
						String[] str = tmp.split(";;");
						String action = str[0];
						String mimeType = str[1];
						String application = str[2];
						String activity = str[3];
						persistentPreferredActivityFilter.put("action", action);
						persistentPreferredActivityFilter.put("mimetype", mimeType);
						persistentPreferredActivityFilter.put("application", application);
						persistentPreferredActivityFilter.put("activity", activity);
						persistentPreferredActivityFiltersArray.put(persistentPreferredActivityFilter);
					}
				}
				policyState.put("PersistentPreferredActivity", JSONObject.wrap(persistentPreferredActivityFiltersArray));
			}
			if (policy.containsKey("GlobalProxy")) {
				String proxy = policy.getString("GlobalProxy");
				ProxyInfo proxyInfo = null;
				if (proxy != null) {
					// The proxy is reported only when the URI carries an explicit port. Otherwise
					// proxyInfo stays null and the key is dropped.
					// applyPolicy stores it as "host:port", without a scheme; Android's Uri takes all
					// before the first ':' as the scheme, so one is put in front.
					Uri proxyUri = Uri.parse("http://" + proxy);
					String host = proxyUri.getHost();
					int port = proxyUri.getPort();
					if (port != -1) proxyInfo = ProxyInfo.buildDirectProxy(host, port);
				}
				// Reported in the policy's own shape, {"Host": host, "Port": port}.
				policyState.put("GlobalProxy", (proxyInfo != null) ? new JSONObject().put("Host", proxyInfo.getHost()).put("Port", proxyInfo.getPort()) : null);
			}

			return policyState;
	}

	/**
	 * Calls equals on value, so value must not be null; Build fields set to the platform's
	 * "unknown" are omitted.
	 */
	private void putIfKnown(JSONObject jsonObject, String key, String value) throws JSONException {
		if (!value.equals("unknown")) {
			jsonObject.put(key, value);
		}
	}

	/**
	 * Same null check as putStringIfNotNull but accepts any Object; collectInfo uses it for
	 * package names, versions and the CharSequence label.
	 */
	private void putIfNotNull(JSONObject jsonObject, String key, Object value) throws JSONException {
		if (value != null) {
			jsonObject.put(key, value);
		}
	}

	private void putStringIfNotNull(JSONObject jsonObject, String key, String value) throws JSONException {
		if (value != null) {
			jsonObject.put(key, value);
		}
	}

	/**
	 * Maps each listed package to an object of its requested permissions and their
	 * DevicePolicyManager grant states (0 default, 1 granted, 2 denied); the result is an empty
	 * object when isAnyOwnerApp is false.
	 */
	public final JSONObject getPermissionGrants(JSONArray packageList) {
		JSONObject reply = new JSONObject();
		if (DevicePolicyUtils.isAnyOwnerApp(context)) {
			ComponentName adminComponentName = MDMDeviceAdminReceiver.getComponentName(context);
			DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			for (int pkgi=0;pkgi<packageList.length();pkgi++) {
				// optString gives "" for an index with no value, so such entries are skipped along
				// with empty names.
				String packageName = packageList.optString(pkgi);
				if (packageName == null || packageName.isEmpty()) continue;
				try {
					JSONObject permissionGrants = new JSONObject();
					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
					// packages that request no permissions have no array
					if (packageInfo.requestedPermissions != null) {
						for (int i=0;i<packageInfo.requestedPermissions.length;i++) {
							String permissionName = packageInfo.requestedPermissions[i];
							int grantState = devicePolicyManager.getPermissionGrantState(adminComponentName, packageName, permissionName);
							permissionGrants.put(permissionName, grantState);
						}
					}
					// A package that requests no permissions still appears with an empty object; a
					// package that is not installed is left out and a warning is logged.
					reply.put(packageName, permissionGrants);
				} catch (PackageManager.NameNotFoundException e) {
					Logger.warn(packageName + " was not found");
				} catch (JSONException e) {
				}
			}
		}
		return reply;
	}

	/**
	 * Returns an empty object for null, so callers can put the result without checking; a null
	 * ExtraInfo, Reason or SubtypeName drops that key.
	 */
	public final JSONObject networkInfoToJson(NetworkInfo info) throws JSONException {
		JSONObject networkInfo = new JSONObject();
		if (info == null) return networkInfo;
		networkInfo.put("DetailedState", info.getDetailedState().name());
		networkInfo.put("ExtraInfo", info.getExtraInfo());
		networkInfo.put("Reason", info.getReason());
		networkInfo.put("State", info.getState().name());
		networkInfo.put("SubtypeName", info.getSubtypeName());
		networkInfo.put("TypeName", info.getTypeName());
		return networkInfo;
	}

}
