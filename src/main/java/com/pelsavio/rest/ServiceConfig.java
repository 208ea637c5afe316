/*
 * Holds the process-wide constants and settings shared by the job, push-registration and
 * server-request code: storage keys, remote command words, intent actions that start jobs or
 * report success or error, numeric and string result codes, and server addresses. Static blocks
 * build lookup sets that sort start intents and mark which result codes count as recoverable for
 * each kind of server, plus a map from C2DM registration error strings to local codes. Field
 * initializers and static blocks run once, in source order, when the class is first used, and some
 * blocks depend on that order. Server addresses start from declared defaults and are rebuilt from
 * Android string resources by initString, which must run before any address is read for the
 * resource values to apply.
 */
package com.pelsavio.rest;

import android.content.Context;

import com.pelsavio.tmmspersonal.cht.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Every member is static, so each value is shared across the process. The sets and the map are
 * plain HashSet and HashMap objects filled during class initialization. The JVM finishes class
 * initialization before any other thread can use the class, so later readers see the filled
 * contents. Fields not marked final, such as the URLs and SINGLE_JOB_SET, can still be reassigned
 * by any code.
 */
public class ServiceConfig{
	
	/*
	 * Shared Preference Info
	 */
	public static final String STORE_TABLE = "jobStore";
	
	/**
	 * Keys like this one are matched by exact string equality, so renaming a value makes a lookup
	 * under the new string miss anything stored under the old one.
	 */
	public static final String LOCALE = "LOCALE";
	
	public static final String REGISTRATION_ID = "REGISTRATION_ID";

	/**
	 * This is a separate key from REGISTRATION_ID, because the two strings differ, so each holds
	 * its own entry.
	 */
	public static final String GCM_REGISTRATION_ID = "GCM_REGISTRATION_ID";

	/**
	 * This value is mixed case, unlike most neighbouring keys; matching uses the value, not the
	 * constant's name.
	 */
	public static final String LASTREMOTELOCATETIME = "LastRemoteLocateTime";
	
	/*
	 * real time job id should be registration id
	 */
	public static final String REGISTRATION_JOB_ID = "registration_id_job";
	
	public static final String HASHED_ACCOUNT_ID = "HASHED_ACCOUNT_ID";
	
	public static final String HASHED_PASSWORD = "HASHED_PASSWORD";

	public static final String LICENSE_STATUS = "LICENSE_STATUS";
	
	public static final String NETWORK_PREF = "NETWORK_PREF";
	
	public static final String WAS_STARTED = "WAS_STARTED"; 
	
	public static final String OEM_TYPE = "OEM_TYPE";
	
	public static final String LATESTAK = "LatestAK";
	
	public static final String AUTH_KEY = "AUTH_KEY";
	
	public static final String MBREMAIL = "MbrEmail";
	
	/**
	 * The trial and full values are single letters compared as strings, so a lower-case letter
	 * equals neither.
	 */
	public static final String BIZTYPE_TRIAL = "T";
	
	public static final String BIZTYPE_FULL = "F";
	
	public static final String BIZ_TYPE = "BIZ_TYPE";
	
	/**
	 * The COMMAND_ values are upper-case words; equals is case-sensitive, so a command word in any
	 * other case matches none of them.
	 */
	public static final String COMMAND_PASSWORD = "PASSWORD";
	
	public static final String COMMAND_LOCK =  "LOCK";
	
	public static final String COMMAND_WIPE =  "WIPE";
	
	public static final String COMMAND_SCREAM = "SCREAM";
	
	public static final String COMMAND_LICENSE =  "LICENSE";
	
	public static final String COMMAND_UPGRADE =  "UPGRADE";
	
	public static final String COMMAND_LOCATE = "LOCATE";
	
	public static final String COMMAND_TURNONWIFI = "TURNONWIFI";
	
	public static final String COMMAND_PMAC = "PMAC";
	
	/**
	 * GCM_DATA_KEY and C2DM_DATA_KEY differ only in letter case; Bundle keys are case-sensitive,
	 * so each channel's payload must be read with its own key.
	 */
	public static final String GCM_DATA_KEY = "transactionid";
	
	public static final String C2DM_DATA_KEY = "TransactionID";
	
	public static final String AWS_DATA_KEY = "message";
	
	public static final String JOB_CLEAR = "job_clear";
	
	public static final String JOB_RETRY_INTENT = "com.pelsavio.job.retry";
	
	/**
	 * This differs from STORE_TABLE by its extension, so the two names never collide.
	 */
	public static final String JOB_STORE_DB = "jobStore.db";
	
	public static final String JOB_RECOVERY_NETWORK_INTENT = "com.pelsavio.job.recovery.network";
	
	public static final String WEBVIEWTITLECONTROL = "WebviewTitleControl";
	
	public static final String PLATFORMVER = "PlatformVer";
	
	public static final String DISPLAYNAME = "DisplayName";
	
	public static final String ACTIVATECODETYPE = "ActivateCodeType";
	
	public static final String MODEL = "MODEL";
	
	public static final String VERSION = "VERSION";
	
	public static final String UID = "UID";
	
	public static final String PID = "PID";
	
	public static final String EOSKEY = "EOSKEY";
	
	public static final String EOLKEY = "EOLKEY";
	
	public static final String ISLDPPREMIUMSERVICE = "IsLDPPremiumService";
	
	public static final String LDPCONTROL = "LDPControl";
	
	public static final String SUBKEY = "SUBKEY";
	
	public static final String SUBSCRIPTIONPLANID = "SubscriptionPlanID";
	
	/**
	 * This result code sits in the same 950005xx band as ERROR_NO_LICENSE (95000515) and
	 * ERROR_CLIENT_EOS (95000518), but it is declared here rather than with them.
	 */
	public static final int LICENSE_SOFT_CANCEL = 95000516;
	
	public static final String SAFESURFINGCONTROL = "SafeSurfingControl";
	
	public static final String OPENHSCMETHODCONTROL = "OpenHscMethodControl";
	
	public static final String FINISHREGISTER = "FinishRegister";
	
	public static final String PREFILLEMAIL = "PreFillEmail";
	
	public static final String MEETNOREGINFOERROR = "MeetNoRegInfoError";
	
	public static final String AUTORENEW = "AUTORENEW";
	
	public static final String INAPPPURCHASE = "InAppPurchase";
	
	public static final String EXPIREDATE = "EXPIREDATE";
	
	public static final String GRACEPERIODENDDATE = "GracePeriodEndDate";
	
	public static final String SUPERKEY = "SUPERKEY";
	
	public static final String LASTPOPUPDATE = "LastPopupDate";
	
	public static final String LASTPOPUPNAME = "LastPopupName";
	
	public static final String EULAACCEPTED = "EulaAccepted";
	
	public static final String COBRANDINGPATH = "CoBrandingPath";
	
	public static final String AVAILABLETMMSLICENSE = "AvailableTMMSLicense";
	
	public static final String NOLICENSESELECTPOPUP = "NoLicenseSelectPopup";
	
	public static final String DATATHEFTSCANNERCONTROL = "DataTheftScannerControl";
	
	public static final String LASTCALLFEATURESETPIDANDVID = "LastCallFeatureSetPidAndVid";
	
	public static final String CALLANDTEXTBLOCKINGCONTROL = "CallAndTextBlockingControl";
	
	public static final String BRCONTROL = "BackAndRestoreControl";
	
	public static final String FPSACONTROL = "FpsaControl";
	
	public static final String AVAILABLETILICENSE = "AvailableTiLicense";
	
	public static final String DONTASKFINDSEATAGAIN = "DontAskFindSeatAgain";
	
	public static final String ISTRANSFERABLE = "isTransferable";
	
	public static final String APP_UPGRADED = "AppUpgraded";
	
	public static final String UPLOADAPPVER = "UploadAppVer";
	
	public static final String PUSHJOB = "_PUSH";
	
	public static final String ORIGINAL_ACCOUNT = "ORIGINAL_ACCOUNT";
	
	public static final String ENCRYPT_PASSWORD = "ENCRYPT_PASSWORD";
	
	public static final String UIJOB = "_UI";
	
	/**
	 * These four values are the fixed C2DM action strings and must match them character for
	 * character, or the registration broadcasts are never delivered.
	 */
	public static final String C2DM_REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	
	public static final String C2DM_MESSAGE_CALLBACK_INTENT = "com.google.android.c2dm.intent.RECEIVE";	
	
	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	
	public static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
	
	/**
	 * Each request has a pair of result actions sharing one stem, ending in succ or erro.
	 * ConfirmCommandRequest and GetPopupByDeviceRequest get only a succ action in this class.
	 */
	public static final String JOB_RETRIVE_SUPER_KEY_REQUEST_SUCC_INTENT = "com.pelsavio.tmmssuite.RetrieveSuperKeyRequest.succ";
	
	public static final String JOB_RETRIVE_SUPER_KEY_REQUEST_ERRO_INTENT = "com.pelsavio.tmmssuite.RetrieveSuperKeyRequest.erro";
	
	public static final String JOB_SET_LICENSE_REQUEST_SUCC_INTENT = "com.pelsavio.tmmssuite.SetLicenseRequest.succ";
	
	public static final String JOB_SET_LICENSE_REQUEST_ERRO_INTENT = "com.pelsavio.tmmssuite.SetLicenseRequest.erro";
	
	public static final String JOB_GET_TRANSFER_LICENSE_BY_AK_REQUEST_SUCC_INTENT = "com.pelsavio.tmmssuite.TransferLicenseByAKRequest.succ";
	
	public static final String JOB_GET_TRANSFER_LICENSE_BY_AK_REQUEST_ERRO_INTENT = "com.pelsavio.tmmssuite.TransferLicenseByAKRequest.erro";
	
	public static final String JOB_FEATURE_SET_REQUEST_SUCC_INTENT = "com.pelsavio.tmmssuite.FeatureSetControl.succ";
	
	public static final String JOB_FEATURE_SET_REQUEST_ERRO_INTENT = "com.pelsavio.tmmssuite.FeatureSetControl.erro";
	
	public static final String JOB_GET_REGISTRATION_ID_SUCC_INTENT = "com.pelsavio.tmmssuite.C2DMRegistrationJob.succ";
	
	public static final String JOB_GET_REGISTRATION_ID_ERRO_INTENT = "com.pelsavio.tmmssuite.C2DMRegistrationJob.erro";
	
	public static final String JOB_CONFIRM_COMMAND_REQUEST_SUCC_INTENT = "com.pelsavio.tmmssuite.ConfirmCommandRequest.succ";
	
	public static final String JOB_UPDATE_DEVICE_INFO_REQUEST_SUCC_INTENT = "com.pelsavio.tmmssuite.UpdateDeviceInfoRequest.succ";
	
	public static final String JOB_UPDATE_DEVICE_INFO_REQUEST_ERRO_INTENT = "com.pelsavio.tmmssuite.UpdateDeviceInfoRequest.erro";
	
	public static final String JOB_UPDATE_LOCATION_REQUEST_SUCC_INTENT = "com.pelsavio.tmmssuite.UpdateLocationRequest.succ";
	
	public static final String JOB_UPDATE_LOCATION_REQUEST_ERRO_INTENT = "com.pelsavio.tmmssuite.UpdateLocationRequest.erro";
	
	public static final String JOB_CHANGE_SUPER_KEY_REQUEST_SUCC_INTENT = "com.pelsavio.tmmssuite.ChangeSuperKeyRequest.succ";
	
	public static final String JOB_CHANGE_SUPER_KEY_REQUEST_ERRO_INTENT = "com.pelsavio.tmmssuite.ChangeSuperKeyRequest.erro";
	
	public static final String INTENT_JOB_RUN = "job_run";
	
	/**
	 * The value is job_result even though the constant is named INTENT_JOB_KEY; receivers match on
	 * the value.
	 */
	public static final String INTENT_JOB_KEY = "job_result";
	
	public static final String INTENT_SYNC_INFO = "sync_info";
	
	public static final String JOB_SYNC_INFO_BETWEEN_APP_INTENT = "com.pelsavio.tmms.syncInfo";
	
	public static final String JOB_SYNC_PASSWORD_REQUEST_SUCC_INTENT = "com.pelsavio.tmmssuite.SyncPasswordRequest.succ";
	
	public static final String JOB_SYNC_PASSWORD_REQUEST_ERRO_INTENT = "com.pelsavio.tmmssuite.SyncPasswordRequest.erro";
	
	
	
	/**
	 * A fixed count used for job identifiers; it is a length, not an upper bound on a numeric id.
	 */
	public static final int JOB_ID_LEN = 6;
	
	/**
	 * If these three are passed to a ThreadPoolExecutor, its constructor rejects a core size above
	 * the maximum, so CORE_POOL_SIZE must stay at or below MAXIMUM_POOL_SIZE.
	 */
	public static final int KEEP_ALIVE = 10;
	
	public static final int CORE_POOL_SIZE = 1;
	
	public static final int MAXIMUM_POOL_SIZE = 10;
	
	/*
	 * excepction mapping
	 */
	public static final int ERROR_CLIENT_EOS = 95000518;
	
	public static final int ERROR_SERVER_EOS = 95000519;
	
	public static final int ERROR_SERVER_EOL = 95000606;
	
	public static final int ERROR_NO_LICENSE = 95000515;
	
	/**
	 * This is the int twin of ERROR_MUP_WRONG_PARAMETER. An Integer never equals a String, so the
	 * constant whose type matches the value being tested must be used.
	 */
	public static final int ERROR_WRONG_PARAMETER = 98000004;
	
	public static final int ERROR_NO_REGINFO = 95000622;
	
	public static final int ERROR_EXPIRED_AK = 95000620;
	
	public static final int ERROR_WRONG_AK = 95000614;
	
	public static final int ERROR_AK_SAME_AS_SN = 95000615;
	
	public static final int ERROR_VID_NOT_VALIDATE = 95000616;

	public static final int ERROR_AK_ALREADY_USED = 95000613;
	
	public static final int ERROR_INVALID_ACCOUNT_OR_PASSWORD = 95000505;
	
	public static final int ERROR_ACCOUNT_INFO_IS_NULL = 95000506;
	
	public static final int ERROR_INVALID_AUTHKEY = 95000507;
	
	public static final int ERROR_FAIL_TO_FLUSH_SN = 95000601;
	
	public static final int ERROR_SN_CANT_USE_LICENSE_NOT_ALLOW = 95000623;
	
	public static final int ERROR_SN_CANT_USE_WRONG_APP_VERSION = 95000624;
	
	public static final int ERROR_SN_CANT_USE_GEOIP_FENCING = 95000625;
	
	/**
	 * The MUP codes are strings: most carry an MU prefix and two are all digits. They must be
	 * compared with equals against the text received, never against the int constants.
	 */
	public static final String ERROR_MUP_AUTO_RENEW_SNINFO_NOT_FOUND = "MU001045";
	
	public static final String ERROR_MUP_INACTIVE_PACKAGE_LICENSE = "MU001019";
	
	public static final String ERROR_MUP_INVALID_PACKAGE_KEY = "MU001014";
	
	/**
	 * The digits match ERROR_WRONG_PARAMETER (98000004), but in String form.
	 */
	public static final String ERROR_MUP_WRONG_PARAMETER ="98000004";
	
	public static final String ERROR_MUP_PACKAGE_INFO_NOT_EXIST = "MU001015";
	
	public static final String ERROR_MUP_PERSONAL_ACCOUNT_DETACHED = "MU001047";
	
	/**
	 * The digits match ERROR_SOA_ERROR (98000006), but in String form.
	 */
	public static final String ERROR_MUP_SOA_INVOKE_EXCEPTION = "98000006";
	
	public static final String ERROR_MUP_CONSUMER_ACCOUNT_INFO_IS_NULL = "MU001005";
	
	public static final String ERROR_MUP_INVALID_STAG_STATUS = "MU001038";
	
	public static final String ERROR_MUP_STAG_POOL_INFO_IS_NULL = "MU001037";
	
	public static final String ERROR_MUP_EMAIL_DIFF_AUTHKEY_EMAIL = "MU001041";
	
	public static final String ERROR_MUP_PASSWORD_DIFF_AUTHKEY_PASSWORD = "MU001042";
	
	public static final String ERROR_MUP_AUTHKEY_EXPIRE = "MU000009";
	
	public static final String ERROR_MUP_AUTHKEY_INVALID = "MU000010";
	
	/**
	 * This code is in EC_RECOVERABLE_ERROR_SET and PMAC_RECOVERABLE_ERROR_SET, but not in
	 * NORMAL_RECOVERABLE_ERROR_SET.
	 */
	public static final int ERROR_SOA_ERROR = 98000006;
	
	public static final int ERROR_SERIAL_NOT_SAME_ACCOUNT = 95000610;
	
	public static final int ERROR_LICENSING_WRONG_DEDUCT = 95000609;
	
	public static final int ERROR_REG_INFO_NOT_FOUND = 95000612;
	
	public static final int ERROR_IAP_NOT_SUPPORTED = 98000015;
	
	public static final int ERROR_PURCHASE_HISTORY_DUPLICATE = 95000611;
	
	public static final int ERROR_STD_CLIENT_EXPIRE = 91000005;
	
	public static final int ERROR_NOT_SUPPORT_REGION = 95000602;
	
	public static final int ERROR_UNDER_MAINTENANCE = 98000007;
	
	public static final int ERROR_FAIL_BASE64 = 98000008;
	
	/*
	 * TMMS_ERROR_MAPPING
	 */
	public static final int ERROR_TMMS_UNKONWN_ERROR = 93001000;
	
	/**
	 * These codes run from 93001000 to 93001011. Device-status, GPS-location, wrong-parameter and
	 * both transaction-ID codes are left out of every recoverable set, while the rest go into
	 * NORMAL_RECOVERABLE_ERROR_SET.
	 */
	public static final int ERROR_TMMS_CANNOT_CONNECT_TO_MONGODB = 93001001;
	
	public static final int ERROR_TMMS_CANNOT_CONNECT_TO_INTERNAL_TMMS = 93001002;
	
	public static final int ERROR_TMMS_WRONG_PARAMETER = 93001003;
	
	public static final int ERROR_TMMS_TRANSACTION_ID_NOT_FOUND = 93001004;
	
	public static final int ERROR_TMMS_TRANSACTION_ID_EXPIRED = 93001005;
	
	public static final int ERROR_TMMS_DEVICE_STATUS_NOT_FOUND = 93001006;
	
	public static final int ERROR_TMMS_GPS_LOCATION_NOT_FOUND = 93001007;
	
	public static final int ERROR_TMMS_RESPONSE_TIMEOUT = 93001008;
	
	public static final int ERROR_TMMS_MONGODB_ACCESS_ERROR = 93001009;
	
	public static final int ERROR_TMMS_CONNECT_TO_TMPN_FAIL = 93001010;
	
	public static final int ERROR_TMMS_INVALID_TRANSACTION_ID = 93001011;
	
	/*
	 * TMPN_ERROR_MAPPING
	 */
	public static final int ERROR_TMPN_UNKNOWN_ERROR = 93000000;
	
	/**
	 * These codes run from 93000000 to 93000019. Besides the kinds named in the existing exclusion
	 * note, the Google C2DM error, the UID/PID data-not-found code and the exceed-retry-max code
	 * are also kept out of the recoverable sets.
	 */
	public static final int ERROR_TMPN_INTERNAL_NOT_CONNECT_TO_C2DM_ERROR = 93000001;
	
	public static final int ERROR_TMPN_GOOGLE_C2DM_ERROR = 93000002;
	
	public static final int ERROR_TMPN_MONGODB = 93000003;
	
	public static final int ERROR_TMPN_TIMEOUT = 93000004;
	
	public static final int ERROR_TMPN_INVALID_SERVER_COMMAND = 93000005;
	
	public static final int ERROR_TMPN_WRONG_PARAMETER = 93000006;
	
	public static final int ERROR_TMPN_DATA_NOT_FOUND_BY_UID_OR_PID = 93000007;
	
	public static final int ERROR_TMPN_TRANSACTION_ID_NOT_FOUND = 93000008;
	
	public static final int ERROR_TMPN_TRANSACTION_ID_IS_EXPIRED = 93000009;
	
	public static final int ERROR_TMPN_REGISTRATION_ID_NOT_FOUND_IN_DB = 93000010;
	
	public static final int ERROR_TMPN_REGISTRATION_ID_IS_INVALID = 93000011;
	
	public static final int ERROR_TMPN_NOT_CONNECT_TO_INTERNAL_TMPN = 93000012;
	
	public static final int ERROR_TMPN_NOT_CONNECT_TO_TMMS_SERVICE = 93000013;
	
	public static final int ERROR_TMPN_EXCEED_RETRY_MAX = 93000014;
	
	public static final int ERROR_TMPN_CANNOT_GET_DEVICE_INFO = 93000015;
	
	public static final int ERROR_TMPN_CANNOT_CONNECT_TO_SOA = 93000016;
	
	public static final int ERROR_TMPN_INVALID_AUTH_TOKEN = 93000017;
	
	public static final int ERROR_TMPN_DATA_NOT_FOUND_REQUEST = 93000018;
	
	public static final int ERROR_TMPN_ERROR_RESPONSE_FROM_INTERNAL_TMPN = 93000019;
	
	
	
	
	
	
	
	//network error
	public static final int ERROR_NETWORK_UNVAILABLE = 1001;
	
	/**
	 * The local codes 1001 to 1011 are four digits, so they cannot collide with the eight-digit
	 * server codes held in the same int-typed sets. The six C2DM codes here are the values of
	 * C2DM_ERROR_MAP.
	 */
	public static final int ERROR_C2DM_SERVICE_NOT_AVAILABLE = 1002;
	
	public static final int ERROR_C2DM_ACCOUNT_MISSING = 1003;
	
	public static final int ERROR_C2DM_AUTHENTICATION_FAILED = 1004;
	
	public static final int ERROR_C2DM_TOO_MANY_REGISTRATIONS = 1005;
	
	public static final int ERROR_C2DM_INVALID_SENDER = 1006;
	
	public static final int ERROR_C2DM_PHONE_REGISTRATION_ERROR = 1007;
	
	/**
	 * This code (1008) is distinct from ERROR_UNKOWN_EXCPETION (98000001); only the latter is in
	 * the EC and PMAC recoverable sets.
	 */
	public static final int ERROR_UNKNOWN = 1008;
	
	/**
	 * This is the only local four-digit code that appears in any recoverable set: NORMAL (and so
	 * EC and OMEGA) and PMAC. ERROR_NETWORK_UNVAILABLE is in none of them.
	 */
	public static final int ERROR_SERVER_RESPONSE_ERROR = 1009;
	
	public static final int ERROR_PARAMETER_JSON_ENCODING_ERROR = 1010;
	
	public static final int ERROR_EXCEED_RETRY = 1011;
	
	public static final int ERROR_UNKOWN_EXCPETION = 98000001;
	
	
	
	
	
	
	/**
	 * This field is not final; initString replaces it before rebuilding any composite URL, so the
	 * rebuilt URLs carry the resource protocol.
	 */
	public static String PROTOCOL_PREFX = "https://";
	
	public static String HTTP_UNI_SERVER = "";//ToDo  APIGateway Domain

	public static String URL_UNI_PATH = "";//ToDo APIGateway Path

	/**
	 * The sum is computed once, during class initialization, from the three fields as they stand
	 * then. Assigning a part later does not change this field unless it is rebuilt, as initString
	 * does.
	 */
	public static String HTTP_UNI_URL = PROTOCOL_PREFX + HTTP_UNI_SERVER + URL_UNI_PATH;
	
	/**
	 * The set holds nine start-intent strings; FeatureSetControl is also in SINGLE_JOB_SET, so one
	 * intent can be in both.
	 */
	public static final Set<String> JOBS_MUP_EXTEA_SET = new HashSet<String>();
	
	public static String PMAC_URL_FORMAT = "";
	
	/**
	 * This is overwritten from the sender_id resource by initString.
	 */
	public static String SERVICE_SENDER_ID = "";//ToDo GCM Sender ID
	
	
	
	static {
		// Each literal equals the value of a JOB_START_ constant declared below, such as
		// JOB_START_GET_REGISTRATION_ID_INTENT. If either side changes alone, contains() stops
		// matching that job.
		JOBS_MUP_EXTEA_SET.add("com.pelsavio.tmmssuite.start.C2DMRegistrationJob");
		JOBS_MUP_EXTEA_SET.add("com.pelsavio.tmmssuite.start.RegisterDestinationIDRequest");
		JOBS_MUP_EXTEA_SET.add("com.pelsavio.tmmssuite.start.ConfirmCommandRequest");
		JOBS_MUP_EXTEA_SET.add("com.pelsavio.tmmssuite.start.AcceptedCommandRequest");
		JOBS_MUP_EXTEA_SET.add("com.pelsavio.tmmssuite.start.UpdateLocationRequest");
		JOBS_MUP_EXTEA_SET.add("com.pelsavio.tmmssuite.start.DeviceUnlockRequest");
		JOBS_MUP_EXTEA_SET.add("com.pelsavio.tmmssuite.start.GetPopupByDeviceRequest");
		JOBS_MUP_EXTEA_SET.add("com.pelsavio.tmmssuite.start.PmacUpgrade");
		JOBS_MUP_EXTEA_SET.add("com.pelsavio.tmmssuite.start.FeatureSetControl");
	}

	/**
	 * This value starts with JOB_MUP_PREFIX and has no start segment. It is absent from
	 * SINGLE_JOB_SET, which holds the non-MUP JOB_START_GET_LICENSE_REQUEST_INTENT instead.
	 */
	public static final String JOB_START_MUP_GET_LICENSE_REQUEST_INTENT = "com.pelsavio.mup.GetLicenseRequest";

	

	public static final String JOB_START_GET_LICENSE_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.GetLicenseRequest";

	public static final String JOB_START_SET_LICENSE_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.SetLicenseRequest";

	public static final String JOB_START_TRANSFER_LICENSE_BY_AK_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.TransferLicenseByAKRequest";

	public static final String JOB_START_EXTEND_LICENSE_BY_AK_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.ExtendLicenseByAKRequest";

	public static final String JOB_START_GET_ACTIVATE_CODE_INFO_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.GetActivateCodeInfoRequest";

	public static final String JOB_START_GET_VENDOR_LICENSE_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.GetVendorLicenseRequest";

	public static final String JOB_START_REGISTER_WITH_EXIST_LICENSE_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.RegisterWithExistLicenseRequest";

	

	public static final String JOB_START_REGISTER_WITH_EXIST_ACCOUNT_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.RegisterWithExistAccountRequest";

	public static final String JOB_START_CHANGE_SUPER_KEY_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.ChangeSuperKeyRequest";

	/**
	 * Three start actions lead to one SyncCypherInfoRequest and differ only in the segment after
	 * the prefix. SINGLE_JOB_SET lists the change-super-key and sync-info forms, but not the
	 * send-super-key form.
	 */
	public static final String JOB_START_MUP_CHANGE_SUPER_KEY_REQUEST_INTENT = "com.pelsavio.mup.start4changesuperkey.SyncCypherInfoRequest";

	public static final String JOB_START_MUP_SEND_SUPER_KEY_REQUEST_INTENT = "com.pelsavio.mup.start4sendsuperkey.SyncCypherInfoRequest";

	public static final String JOB_START_MUP_SYNC_CYPHER_INFO_REQUEST_INTENT = "com.pelsavio.mup.start4syncinfo.SyncCypherInfoRequest";

	

	/**
	 * The display-name form differs from JOB_START_MUP_SYNC_DEVICE_INFO_REQUEST_INTENT by a
	 * start4displayname segment. Only the plain form is in SINGLE_JOB_SET.
	 */
	public static final String JOB_START_MUP_SYNC_DISPLAY_NAME_REQUEST_INTENT = "com.pelsavio.mup.start4displayname.SyncDeviceInfoRequest";

	public static final String JOB_START_MUP_SYNC_DEVICE_INFO_REQUEST_INTENT = "com.pelsavio.mup.SyncDeviceInfoRequest";

	/**
	 * The same pattern holds here: only JOB_START_UPDATE_DEVICE_INFO_REQUEST_INTENT, not this
	 * display-name form, is in SINGLE_JOB_SET.
	 */
	public static final String JOB_START_UPDATE_DISPALY_NAME_REQUEST_INTENT = "com.pelsavio.tmmssuite.start4displayname.UpdateDeviceInfoRequest";

	public static final String JOB_START_UPDATE_DEVICE_INFO_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.UpdateDeviceInfoRequest";

	public static final String JOB_START_RETRIVE_SUPER_KEY_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.RetrieveSuperKeyRequest";

	public static final String JOB_START_GET_AUTHKEY_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.GetAuthKeyRequest";

	public static final String JOB_EXTEND_LICENSE_BY_AK_REQUEST_SUCC_INTENT = "com.pelsavio.tmmssuite.ExtendLicenseByAKRequest.succ";

	public static final String JOB_EXTEND_LICENSE_BY_AK_REQUEST_ERRO_INTENT = "com.pelsavio.tmmssuite.ExtendLicenseByAKRequest.erro";

	public static final String JOB_GET_AUTHKEY_REQUEST_SUCC_INTENT = "com.pelsavio.tmmssuite.GetAuthKeyRequest.succ";

	public static final String JOB_GET_AUTHKEY_REQUEST_ERRO_INTENT = "com.pelsavio.tmmssuite.GetAuthKeyRequest.erro";

	public static final String JOB_START_GET_PRODUCT_INFO_LIST_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.GetProductInfoListRequest";

	public static final String JOB_GET_ACTIVATE_CODE_INFO_REQUEST_SUCC_INTENT = "com.pelsavio.tmmssuite.GetActivateCodeInfoRequest.succ";

	public static final String JOB_GET_ACTIVATE_CODE_INFO_REQUEST_ERRO_INTENT = "com.pelsavio.tmmssuite.GetActivateCodeInfoRequest.erro";

	public static final String JOB_GET_LICENSE_REQUEST_SUCC_INTENT = "com.pelsavio.tmmssuite.GetLicenseRequest.succ";

	public static final String JOB_GET_LICENSE_REQUEST_ERRO_INTENT = "com.pelsavio.tmmssuite.GetLicenseRequest.erro";

	public static final String JOB_GET_PRODUCT_INFO_LIST_REQUEST_SUCC_INTENT = "com.pelsavio.tmmssuite.GetProductInfoListRequest.succ";

	public static final String JOB_GET_PRODUCT_INFO_LIST_REQUEST_ERRO_INTENT = "com.pelsavio.tmmssuite.GetProductInfoListRequest.erro";

	public static final String JOB_GET_POPUP_BY_DEVICE_REQUEST_SUCC_INTENT = "com.pelsavio.tmmssuite.GetPopupByDeviceRequest.succ";

	public static final String JOB_START_ACCEPTED_COMMAND_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.AcceptedCommandRequest";

	public static final String JOB_START_PMAC_UPGRADE_INTENT = "com.pelsavio.tmmssuite.start.PmacUpgrade";

	public static final String JOB_START_CONFIRM_COMMAND_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.ConfirmCommandRequest";

	public static final String JOB_START_UPDATE_LOCATION_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.UpdateLocationRequest";

	public static final String JOB_START_SYNC_PASSWORD_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.SyncPasswordRequest";

	public static final String JOB_START_DEVICE_UNLOCK_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.DeviceUnlockRequest";

	public static final String JOB_START_GET_CLIENT_AUTHENTICATION_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.GetClientAuthenticationRequest";

	public static final String JOB_START_FEATURE_SET_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.FeatureSetControl";

	public static final String JOB_START_GET_POPUP_BY_DEVICE_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.GetPopupByDeviceRequest";

	
	
	

	public static final String JOB_START_GET_REGISTRATION_ID_INTENT = "com.pelsavio.tmmssuite.start.C2DMRegistrationJob";

	public static final String JOB_START_REGISTER_DESTINATION_ID_REQUEST_INTENT = "com.pelsavio.tmmssuite.start.RegisterDestinationIDRequest";

	

	/**
	 * This field is public and not final, so any code can swap the whole set, not only add to it.
	 */
	public static Set<String> SINGLE_JOB_SET = new HashSet<String>();

	/**
	 * Filled by the block after SINGLE_JOB_SET's, it ends with 18 codes; both copies are taken
	 * from it, so it must be filled first.
	 */
	public static final Set<Integer> NORMAL_RECOVERABLE_ERROR_SET = new HashSet<Integer>();

	/**
	 * This stays null until its own static block assigns a copy of NORMAL_RECOVERABLE_ERROR_SET.
	 * It is null only if read during class initialization before that block.
	 */
	public static Set<Integer> EC_RECOVERABLE_ERROR_SET = null;
	
	public static final Set<Integer> PMAC_RECOVERABLE_ERROR_SET = new HashSet<Integer>();

	/**
	 * The copy is assigned at the end of the block that fills NORMAL_RECOVERABLE_ERROR_SET, so it
	 * holds the same 18 codes. Being a separate HashSet, changes to one do not reach the other.
	 */
	public static Set<Integer> OMEGA_RECOVERALBE_ERROR_SET = null;
	
	static {
		// These ten literals equal JOB_START_ constant values, each named in the trailing note.
		// The set is compared by value, so the literals and constants must stay identical.
		SINGLE_JOB_SET.add("com.pelsavio.tmmssuite.start.GetVendorLicenseRequest");//JOB_START_GET_VENDOR_LICENSE_REQUEST_INTENT
		SINGLE_JOB_SET.add("com.pelsavio.tmmssuite.start.GetLicenseRequest");	// JOB_START_GET_LICENSE_REQUEST_INTENT
		SINGLE_JOB_SET.add("com.pelsavio.tmmssuite.start.RegisterWithExistLicenseRequest");//JOB_START_REGISTER_WITH_EXIST_LICENSE_REQUEST_INTENT
		SINGLE_JOB_SET.add("com.pelsavio.tmmssuite.start.RegisterWithExistAccountRequest");//JOB_START_REGISTER_WITH_EXIST_ACCOUNT_REQUEST_INTENT
		SINGLE_JOB_SET.add("com.pelsavio.tmmssuite.start.ChangeSuperKeyRequest");// JOB_START_CHANGE_SUPER_KEY_REQUEST_INTENT
		SINGLE_JOB_SET.add("com.pelsavio.tmmssuite.start.FeatureSetControl");// JOB_START_FEATURE_SET_REQUEST_INTENT
		SINGLE_JOB_SET.add("com.pelsavio.tmmssuite.start.UpdateDeviceInfoRequest");// JOB_START_UPDATE_DEVICE_INFO_REQUEST_INTENT
		SINGLE_JOB_SET.add("com.pelsavio.mup.SyncDeviceInfoRequest");// JOB_START_MUP_SYNC_DEVICE_INFO_REQUEST_INTENT
		SINGLE_JOB_SET.add("com.pelsavio.mup.start4syncinfo.SyncCypherInfoRequest");// JOB_START_MUP_SYNC_CYPHER_INFO_REQUEST_INTENT
		SINGLE_JOB_SET.add("com.pelsavio.mup.start4changesuperkey.SyncCypherInfoRequest");// JOB_START_MUP_CHANGE_SUPER_KEY_REQUEST_INTENT
	}


	static {
		// Wrong-parameter, transaction-ID, registration-ID and auth-token codes are not included.
		NORMAL_RECOVERABLE_ERROR_SET.add(ERROR_SERVER_RESPONSE_ERROR);
		// Counting the first add, the set reaches 18 codes: ERROR_SERVER_RESPONSE_ERROR, eleven
		// 93000xxx codes and six 93001xxx codes.
		NORMAL_RECOVERABLE_ERROR_SET.add(ERROR_TMPN_UNKNOWN_ERROR);
		NORMAL_RECOVERABLE_ERROR_SET.add(ERROR_TMPN_INTERNAL_NOT_CONNECT_TO_C2DM_ERROR);
		NORMAL_RECOVERABLE_ERROR_SET.add(ERROR_TMPN_MONGODB);
		NORMAL_RECOVERABLE_ERROR_SET.add(ERROR_TMPN_TIMEOUT);
		NORMAL_RECOVERABLE_ERROR_SET.add(ERROR_TMPN_INVALID_SERVER_COMMAND);
		NORMAL_RECOVERABLE_ERROR_SET.add(ERROR_TMPN_NOT_CONNECT_TO_INTERNAL_TMPN);
		NORMAL_RECOVERABLE_ERROR_SET.add(ERROR_TMPN_NOT_CONNECT_TO_TMMS_SERVICE);
		NORMAL_RECOVERABLE_ERROR_SET.add(ERROR_TMPN_CANNOT_GET_DEVICE_INFO);
		NORMAL_RECOVERABLE_ERROR_SET.add(ERROR_TMPN_CANNOT_CONNECT_TO_SOA);
		NORMAL_RECOVERABLE_ERROR_SET.add(ERROR_TMPN_DATA_NOT_FOUND_REQUEST);
		NORMAL_RECOVERABLE_ERROR_SET.add(ERROR_TMPN_ERROR_RESPONSE_FROM_INTERNAL_TMPN);
		NORMAL_RECOVERABLE_ERROR_SET.add(ERROR_TMMS_UNKONWN_ERROR);
		NORMAL_RECOVERABLE_ERROR_SET.add(ERROR_TMMS_CANNOT_CONNECT_TO_MONGODB);
		NORMAL_RECOVERABLE_ERROR_SET.add(ERROR_TMMS_CANNOT_CONNECT_TO_INTERNAL_TMMS);
		NORMAL_RECOVERABLE_ERROR_SET.add(ERROR_TMMS_RESPONSE_TIMEOUT);
		NORMAL_RECOVERABLE_ERROR_SET.add(ERROR_TMMS_MONGODB_ACCESS_ERROR);
		NORMAL_RECOVERABLE_ERROR_SET.add(ERROR_TMMS_CONNECT_TO_TMPN_FAIL);		
		
		//For Omega
		OMEGA_RECOVERALBE_ERROR_SET = new HashSet<Integer>(NORMAL_RECOVERABLE_ERROR_SET);
		
	}
	
	static {
		// This block must stay textually after the block that fills NORMAL_RECOVERABLE_ERROR_SET.
		// Static blocks run in source order, and placed earlier the copy would be empty.
		EC_RECOVERABLE_ERROR_SET = new HashSet<Integer>(NORMAL_RECOVERABLE_ERROR_SET);
		// The three added codes are not in NORMAL, so this set holds 18 + 3 = 21. Because it is a
		// copy, these adds leave NORMAL and OMEGA unchanged.
		EC_RECOVERABLE_ERROR_SET.add(ERROR_UNKOWN_EXCPETION);
		EC_RECOVERABLE_ERROR_SET.add(ERROR_SOA_ERROR);
		EC_RECOVERABLE_ERROR_SET.add(ERROR_UNDER_MAINTENANCE);	
	}
	
	static {
		// The two PMAC download errors are declared below, so they are named through the class. The
		// account and registration PMAC codes are not included.
		PMAC_RECOVERABLE_ERROR_SET.add(ERROR_SERVER_RESPONSE_ERROR);
		// The set ends with five codes. It shares only ERROR_SERVER_RESPONSE_ERROR with
		// NORMAL_RECOVERABLE_ERROR_SET.
		PMAC_RECOVERABLE_ERROR_SET.add(ERROR_UNKOWN_EXCPETION);
		PMAC_RECOVERABLE_ERROR_SET.add(ERROR_SOA_ERROR);
		// The two PMAC fields are compile-time constants, so their values are inlined here even
		// though they are declared later. A non-constant initializer read this way would give 0.
		PMAC_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_PMAC_CANNOT_DOWNLOAD_RULESET);
		PMAC_RECOVERABLE_ERROR_SET.add(ServiceConfig.ERROR_PMAC_CANNOT_DOWNLOAD_TEMPLATE);
	}
	
	/**
	 * These PMAC codes run from 99000001 to 99000004; only the first two are recoverable.
	 */
	public static final int ERROR_PMAC_CANNOT_DOWNLOAD_RULESET = 99000001;
	public static final int ERROR_PMAC_CANNOT_DOWNLOAD_TEMPLATE = 99000002;
	public static final int ERROR_PMAC_ACCOUNT_INFO_NOT_FOUND = 99000003;
	public static final int ERROR_PMAC_REGISTRATION_INFO_NOT_FOUND = 99000004;
	
	/*
	 * Registration Service URL
	 */
	public static String HTTP_TMPN_SERVER = "";//ToDo TMPN(Deprecated), not a URL
	
	/**
	 * Both server fields are only parts; HTTP_TMPN_URL and HTTP_TMMS_URL below join them to the
	 * protocol and path.
	 */
	public static String HTTP_TMMS_SERVER = "";//ToDo TMMS(Deprecated), not a URL

	public static String URL_TMPN_PATH = "/TMPN/";//ToDo if TMPN exsits, then also this Path

	public static String URL_TMMS_PATH  = "/TMMS/";//ToDo if TMMS exsits, then also this Path

	/**
	 * As with HTTP_UNI_URL, this is fixed at class initialization and refreshed only when
	 * initString reassigns it.
	 */
	public static String HTTP_TMPN_URL = PROTOCOL_PREFX + HTTP_TMPN_SERVER + URL_TMPN_PATH;
	
	public static String HTTP_TMMS_URL = PROTOCOL_PREFX + HTTP_TMMS_SERVER + URL_TMMS_PATH;

	/*
	 * PMAC URL
	 */
	public static String PMAC_SERVER = "";//ToDo PMAC server Domain

	/*
	 * OMEGA URL
	 */
	public static String HTTP_OMEGA_SERVER = "";//ToDo OMEGA server URL

	/*
	 * Error code mapping
	 */
	public static final HashMap<String, Integer> C2DM_ERROR_MAP = new HashMap<String, Integer>();

	static {
		// The six keys are the exact upper-case C2DM error strings. Any other string makes get
		// return null rather than one of these codes.
		C2DM_ERROR_MAP.put("SERVICE_NOT_AVAILABLE", ERROR_C2DM_SERVICE_NOT_AVAILABLE);
		C2DM_ERROR_MAP.put("ACCOUNT_MISSING", ERROR_C2DM_ACCOUNT_MISSING);
		C2DM_ERROR_MAP.put("AUTHENTICATION_FAILED", ERROR_C2DM_AUTHENTICATION_FAILED);
		C2DM_ERROR_MAP.put("TOO_MANY_REGISTRATIONS", ERROR_C2DM_TOO_MANY_REGISTRATIONS);
		C2DM_ERROR_MAP.put("INVALID_SENDER", ERROR_C2DM_INVALID_SENDER);
		C2DM_ERROR_MAP.put("PHONE_REGISTRATION_ERROR", ERROR_C2DM_PHONE_REGISTRATION_ERROR);
	}

	public static String PMAC_CID = "";//ToDo CID

	/**
	 * The MUP start actions such as JOB_START_MUP_GET_LICENSE_REQUEST_INTENT begin with this
	 * prefix. The entries of JOBS_MUP_EXTEA_SET do not, so a prefix test does not match them.
	 */
	public static final String JOB_MUP_PREFIX = "com.pelsavio.mup";

	/**
	 * This is a package name rather than an action string, unlike the C2DM values above.
	 */
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	/**
	 * The maximum is 60 times the initial value (1800000 / 30000), and both use the same unit.
	 */
	public static final long INITIAL_BACKOFF = 30000;

	public static final long MAXIUM_BACKOFF = 1800000;

	/**
	 * These are four distinct status strings, compared by value.
	 */
	public static final String STATUS_INITIAL = "status_initial";

	public static final String STATUS_RUN = "status_run";

	public static final String STATUS_WAITNETWORK = "status_waitnetwork";

	public static final String STATUS_WAITRETRY = "status_waitretry";
	
	public static final int MAX_CALL_PER_HOUR = 10;

	/**
	 * The tag is cut to 23 characters, the length Android allows for log tags. A five-character
	 * prefix leaves room for 18 letters of the simple name. For example, ConfirmCommandRequest (21
	 * letters) gives 26 characters, which are cut to end in ConfirmCommandRequ.
	 */
	public static String makeLogTag(Class<?> cls) {
		String tag = "TMMS." + cls.getSimpleName();
		return tag.length() > 23 ? tag.substring(0, 23) : tag;
	}

	/**
	 * The value is read from resources on every call, not cached. getString throws
	 * Resources.NotFoundException if the id has no value.
	 */
	public static String getVID(Context context) {
		return context.getString(R.string.url_parameter_VID_value);
	}
	
	/**
	 * This must run before any URL or sender field is read, or readers get only the declared
	 * defaults. Each call reassigns all these fields, so a later call with another Context
	 * replaces them again.
	 */
	public static void initString(Context context) {
		SERVICE_SENDER_ID = context.getString(R.string.sender_id);
		PROTOCOL_PREFX = context.getString(R.string.server_protocol);
		HTTP_UNI_SERVER = context.getString(R.string.uniservice_domain);
		URL_UNI_PATH = context.getString(R.string.uniservice_path);
		// The sum is recomputed because the field initializer ran with the old parts.
		// PROTOCOL_PREFX was assigned first, so the new prefix is used.
		HTTP_UNI_URL = PROTOCOL_PREFX + HTTP_UNI_SERVER + URL_UNI_PATH;
		HTTP_TMPN_SERVER = context.getString(R.string.tmpn_domain);
		HTTP_TMMS_SERVER = context.getString(R.string.tmms_domain);
		URL_TMPN_PATH = context.getString(R.string.tmpn_path);
		URL_TMMS_PATH = context.getString(R.string.tmms_path);
		// Both paths and both servers are assigned above, so these two sums use only resource
		// values.
		HTTP_TMPN_URL = PROTOCOL_PREFX + HTTP_TMPN_SERVER + URL_TMPN_PATH;
		HTTP_TMMS_URL = PROTOCOL_PREFX + HTTP_TMMS_SERVER + URL_TMMS_PATH;
		// Here the Omega field gets protocol, domain and path together, becoming a full address
		// rather than a bare server value.
		HTTP_OMEGA_SERVER = PROTOCOL_PREFX + context.getString(R.string.omega_domain) + context.getString(R.string.omega_path);
		// These three PMAC fields are copied as plain resource strings; none is prefixed with the
		// protocol.
		PMAC_URL_FORMAT = context.getString(R.string.pmac_url);
		PMAC_SERVER = context.getString(R.string.pmac_uniservice);
		PMAC_CID = context.getString(R.string.pmac_CID);
	
	}
}
