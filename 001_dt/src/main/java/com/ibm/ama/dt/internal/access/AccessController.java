package com.ibm.ama.dt.internal.access;

import com.ibm.ama.dt.Messages;
import com.ibm.ama.dt.extension.IWCAJavaFunctionProvider;
import com.ibm.ama.dt.internal.extension.WCAJavaFunctionProviderHandler;
import com.ibm.ama.dt.internal.logging.Logger;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller class for IBM watsonx Code Assistant for i access.
 */
public class AccessController {
    /**
     * Used to determine if trial access is authorized.
     */
    public static final String TRIAL_TYPE = "TRIAL";

    /**
     * Used to determine if permanent access is authorized.
     */
    public static final String PERMANENT_TYPE = "PERMANENT";

    /** Various access states. */
    public enum AccessState {
        AUTHORIZED,
        UNAUTHORIZED,
        TRIAL_AUTHORIZED,
        TRIAL_EXPIRED
    }

    private static final AccessController accessController = new AccessController();

    public static final String STORAGE_LICENSE_DATA = "settings-license-data";

    public static AccessController getInstance() {
        return accessController;
    }

    /**
     * Checks if the user is authorized to use the watsonx Code Assistant for i.
     *
     * @return An access validator that used to determine if the user is authorized to use the tool.
     */
    public AccessValidator checkAccess() {
        long trialExpiration = 0;
        AccessState accessState = checkEJAAuthorization();
        if (accessState == AccessState.UNAUTHORIZED) {
            String licenseData = getDataFromSecureStorage(STORAGE_LICENSE_DATA);
            if (licenseData != null) {
                License license = readLicenseData(licenseData);
                if (license != null) {
                    String type = license.getType();
                    if (type.equals(TRIAL_TYPE)) {
                        trialExpiration = license.getValidUntil();
                        if (trialExpiration > Instant.now().toEpochMilli()) {
                            accessState = AccessState.TRIAL_AUTHORIZED;
                        } else {
                            accessState = AccessState.TRIAL_EXPIRED;
                        }
                    } else if (type.equals(PERMANENT_TYPE)) {
                        accessState = AccessState.AUTHORIZED;
                    }
                }
            }
        }
        return new AccessValidator(accessState, trialExpiration);
    }

    /**
     * Checks if the user is authorized to use the watsonx Code Assistant access.
     *
     * @return The access state that determines if the user is authorized to use the watsonx Code Assistant.
     */
    public AccessState checkEJAAuthorization() {
        AccessState accessState = AccessState.UNAUTHORIZED;
        IWCAJavaFunctionProvider wcajavaProvider = getWCAJavaProvider();
        if (Objects.nonNull(wcajavaProvider)) {
            boolean isUserLoggedIn = wcajavaProvider.isUserLoggedIn(true);
            if (isUserLoggedIn) {
                boolean isUserPlanAuthorized = wcajavaProvider.isUserPlanAuthorized(true);
                if (isUserPlanAuthorized) {
                    accessState = AccessState.AUTHORIZED;
                }
            }
        }
        return accessState;
    }

    /**
     * Gets the instance of the Java function provider.
     *
     * @return The Java function provider instance.
     */
    public IWCAJavaFunctionProvider getWCAJavaProvider() {
        IWCAJavaFunctionProvider wcajavaProvider = null;
        try {
            wcajavaProvider = WCAJavaFunctionProviderHandler.getInstance().getWCAJavaFunctionProvider();
        } catch (CoreException e) {
            String errorMsg = Messages.getMessage("errorFindingEJAInstallation");
            Logger.logError(errorMsg, e);
        }
        return wcajavaProvider;
    }

    /**
     * Gets license data stored in secure storage. Can be null if not set
     *
     * @return The license or null if not found in secure storage.
     */
    public License getStoredLicense() {
        String licenseData = getDataFromSecureStorage(STORAGE_LICENSE_DATA);
        if (Objects.nonNull(licenseData)) {
            return readLicenseData(licenseData);
        }
        return null;
    }

    /**
     * Storing the specified license data in secure storage.
     *
     * @param licenseData  The license data.
     *
     * @return True if the license data was successfully stored. Otherwise, false.
     */
    public boolean storeLicense(String licenseData) {
        return storeInSecureStorage(STORAGE_LICENSE_DATA, licenseData);
    }

    public License readLicenseData(String licenseData) {
        try {
            License license = new License(licenseData);
            return license;
        } catch (JSONException e) {
            String errorMsg = Messages.getMessage("errorParsingKeyData");
            Logger.logError(errorMsg, e);
        }
        return null;
    }

    /**
     * Gets the days between today and the specified expiration date (in milliseconds)
     *
     * @param expiration The expiration date in milliseconds.
     *
     *	@return The days between today and the specified expiration date
     */
    public String getDaysUntilExpiration(long expiration) {
        Instant instant = Instant.ofEpochMilli(expiration);
        LocalDateTime expirationDateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        LocalDate expirationDate = expirationDateTime.toLocalDate();
        LocalDate todaysDate = LocalDate.now();
        long days = ChronoUnit.DAYS.between(todaysDate, expirationDate);
        return String.valueOf(days);
    }

    /*
     * Gets the Eclipse Secure Storage Preferences node used to store data for the watsonx Code Assistant projects.
     *
     * @return The Eclipse Secure Storage Preferences node used to store data for the watsonx Code Assistant projects.
     */
    private ISecurePreferences getNodeFromSecureStorage() {
        ISecurePreferences preferences = SecurePreferencesFactory.getDefault();
        if (Objects.nonNull(preferences)) {
            return preferences.node("com.ibm.ama.dt");
        }
        return null;
    }

    /*
     * Gets the data for the specified key from secure storage.
     *
     * @param key The key to lookup.
     *
     * @return The data for the specified key. Can be null, if not set.
     */
    private String getDataFromSecureStorage(String key) {
        ISecurePreferences node = getNodeFromSecureStorage();
        try {
            String secureStorageStr = node.get(key, null);
            if (Objects.isNull(secureStorageStr)) {
                return null;
            }
            String result = deObfuscate(secureStorageStr, "com.ibm.ama.dt");
            return result;
        } catch (Exception e) {
            Logger.logError(Messages.getMessage("errorGettinDataFromSecureStorage", key), e);
        }
        return null;
    }

    /*
     * Stores data in secure storage with the specified key.
     *
     * @param key The key to be used for the data.
     *
     * @param value The data to be stored.
     * 
     * @return True if the data was stored. Otherwise, false.
     */
    private boolean storeInSecureStorage(String key, String value) {
        ISecurePreferences node = getNodeFromSecureStorage();
        if (Objects.nonNull(node)) {
            String obfuscatedStr = xorObfuscate(value, "com.ibm.ama.dt");
            try {
                node.put(key, obfuscatedStr, true);
                node.flush();
            } catch (Exception e) {
                String msg = Messages.getMessage("errorStoringDataInSecureStorage", key);
                Logger.logError(msg, e);
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the specified key from secure storage.
     *
     * @param key The key to be removed.
     */
    public void removeFromSecureStorage(String key) {
        ISecurePreferences node = getNodeFromSecureStorage();
        if (Objects.nonNull(node)) {
            try {
                node.remove(key);
                node.flush();
            } catch (Exception e) {
                String msg = Messages.getMessage("errorRemovingDataInSecureStorage", key);
                Logger.logError(msg, e);
            }
        }
    }

    /*
     * Obfuscate a string using a key string.
     *
     * @param inputString The string to obfuscate.
     *
     * @param keyString The key to used to jumble up the characters.
     *
     * @return The obfuscated string.
     */
    public String xorObfuscate(String inputString, String keyString) {
        if (Objects.isNull(inputString) || Objects.isNull(keyString)) {
            return null;
        }
        char[] inputChars = inputString.toCharArray();
        char[] keyChars = keyString.toCharArray();
        char[] outputChars = new char[inputChars.length];
        for (int i = 0; i < inputChars.length; ++i) {
            outputChars[i] = (char) (inputChars[i] ^ keyChars[i % keyChars.length]);
        }
        return new String(outputChars);
    }

    /*
     * De-Obfuscate a string using a key string.
     *
     * @param obfuscatedString The string to de-obfuscate.
     *
     * @param keyString The key that was used to jumble up the characters.
     *
     * @return The de-obfuscated string.
     */
    public String deObfuscate(String obfuscatedString, String keyString) {
        if (Objects.isNull(obfuscatedString) || Objects.isNull(keyString)) {
            return null;
        }
        char[] obfuscatedChars = obfuscatedString.toCharArray();
        char[] keyChars = keyString.toCharArray();
        char[] originalChars = new char[obfuscatedChars.length];
        for (int i = 0; i < obfuscatedChars.length; ++i) {
            originalChars[i] = (char) (obfuscatedChars[i] ^ keyChars[i % keyChars.length]);
        }
        return new String(originalChars);
    }

    /**
     * Return status of access validator
     */
    public class AccessValidator {
        private AccessState accessState;
        private long trialExpiration;

        public AccessValidator(AccessState accessState, long trialExpiration) {
            this.accessState = accessState;
            this.trialExpiration = trialExpiration;
        }

        /**
         * Returns whether tool is authorized for use
         * @return true if authorized, otherwise false
         */
        public boolean isAuthorized() {
            if (accessState == AccessState.AUTHORIZED || accessState == AccessState.TRIAL_AUTHORIZED) {
                return true;
            }
            return false;
        }

        /**
         * Returns the current access state
         * @return Instance of AccessState
         */
        public AccessState getAccessState() {
            return this.accessState;
        }

        /**
         * If in trial, return time of trial expiration
         * @return time stamp of trial expiration
         */
        public long getTrialExpiration() {
            return this.trialExpiration;
        }
    }

    public class License {
        private String type;
        private String licenseLocation;
        private long startDate;
        private long validUntil;
        private int duration;

        private License(String data) {
            JSONObject licenseJSON = new JSONObject(data);
            this.type = licenseJSON.getString("type");
            this.licenseLocation = licenseJSON.getString("licenseLicArchive");
            if (this.type.equals(TRIAL_TYPE)) {
                this.startDate = licenseJSON.getLong("startDate");
                this.validUntil = licenseJSON.getLong("validUntil");
                this.duration = licenseJSON.getInt("duration");
            }
        }

        /**
         * Get license type
         * @see AccessController#TRIAL_TYPE
         * @see AccessController#PERMANENT_TYPE
         * @return type of license
         */
        public String getType() {
            return this.type;
        }

        /**
         * Get license archive jar
         * @return location of license archive jar
         */
        public String getLicenseLocation() {
            return this.licenseLocation;
        }
        
        /**
         * Get start date of trial key, will return 0 if not trial
         * @return start date of trial key if trial key or 0
         */
        public long getStartDate() {
            return this.startDate;
        }

        /**
         * Get valid until date for trial key, will return 0 if not trial
         * @return valid until date of trial key if trial key or 0
         */
        public long getValidUntil() {
            if (this.type.equals(TRIAL_TYPE)) {
                return this.validUntil;
            }
            return 0;
        }

        /**
         * Get trial duration, will return 0 if not trial
         * @return trial duration or 0
         */
        public int getDuration() {
            if (this.type.equals(TRIAL_TYPE)) {
                return this.duration;
            }
            return 0;
        }
    }
}
