/*
 * Holds the database file name, the schema version and every table and column name that
 * CloudDbHelper uses to build its SQL. CloudDbHelper implements this interface, so the names also
 * resolve there without the DbConstants prefix. A column name only needs to be unique within its
 * table: ID, DUSER and NAME each appear in more than one table.
 */
package com.garrevan.base.data;

public interface DbConstants
{
	String DB_NAME						= "cloudwindow.db";
	/**
	 * Raising this makes onUpgrade run on existing files. Without a new block there, the chain
	 * stops at 12 and every table is dropped and rebuilt.
	 */
	int DB_VERSION						= 12;
	String USER_TABLE					= "USER";
	String USER_NAME_COL				= "USERNAME";
	String USER_NICKNAME_COL			= "NICKNAME";
	String USER_TELEPHONE_COL			= "TELEPHONE";
	String USER_PASSWORD_COL			= "PASSWORD";
	String USER_TYPE_COL				= "USERTYPE";
	String USER_AVATAR_COL				= "AVATAR";
	String USER_SUBSCRIBE_COL			= "SUBSCRIBE";
	String USER_EMAIL_COL				= "EMAIL";
	String USER_EXT_PROP_COL			= "EXTPROP";
	String USER_UID_COL					= "UID";

	String MSG_TABLE					= "MSG";
	String MSG_ID_COL					= "ID";
	String MSG_TITLE_COL				= "TITLE";
	String MSG_DESCRIPTION_COL			= "DESCRIPTION";
	String MSG_CONTENT_COL				= "CONTENT";
	String MSG_RECV_TIME_COL			= "RECV_TIME";
	String MSG_DEVICE_COL				= "DEVICE";
	String MSG_TYPE_COL					= "TYPE";
	String MSG_LEVEL_COL				= "LEVEL";
	String MSG_OFFICIAL_ID_COL			= "OFFICIALID";
	String MSG_DUSER_COL					= "DUSER";
	String MSG_IMAGE_COL					= "IMAGE";
	String MSG_IS_READ_COL				= "ISREAD";

	String DEVICE_TABLE					= "DEVICE";
	String DEVICE_ID_COL				= "ID";
	String DEVICE_DID_COL				= "DID";
	String DEVICE_PID_COL				= "PID";
	String DEVICE_DUSER_COL				= "DUSER";
	String DEVICE_MODEL_COL				= "MODEL";
	String DEVICE_NAME_COL				= "NAME";
	String DEVICE_VERSION_COL			= "VERSION";
	String DEVICE_IS_DEFAULT_COL		= "ISDEFAULT";
	String DEVICE_NEW_COL				= "NEW";
	String DEVICE_IS_SHOW_COL			= "ISSHOW";
	String DEVICE_ORDER_NO_COL			= "ORDERNO";
	String DEVICE_LANPIN_COL			= "LANPIN";
	String DEVICE_MAC_COL				= "MAC";

	/**
	 * GROUP alone is an SQL keyword, so an unquoted create table GROUP would not parse.
	 */
	String GROUP_TABLE					= "GROUP_TABLE";
	String GROUP_TGID_COL				= "TGID";
	String GROUP_GID_COL				= "GID";
	String GROUP_NAME_COL				= "NAME";
	String GROUP_USER_COL				= "GUSER";

	String MAP_TABLE					= "MAP";
	String MAP_DEVICE_TID_COL			= "DEVICETID";
	String MAP_DEVICE_ID_COL			= "DEVICEID";
	String MAP_USER_COL					= "MUSER";
	/**
	 * Despite its GROUP prefix, this is a column of the MAP table.
	 */
	String GROUP_ID_COL					= "GROUPID";

	String COMMON_DATA_TABLE			= "COMMON_DATA";
	String COMMON_ID_COL				= "ID";
	String COMMON_DATA_TYPE_COL			= "DATA_TYPE";
	String COMMON_DATA1_COL				= "DATA1";
	String COMMON_DATA2_COL				= "DATA2";
	String COMMON_DATA3_COL				= "DATA3";
	String COMMON_DATA4_COL				= "DATA4";
	String COMMON_DATA5_COL				= "DATA5";
	String COMMON_DATA6_COL				= "DATA6";
	String COMMON_DATA7_COL				= "DATA7";
	String COMMON_DATA8_COL				= "DATA8";
	String COMMON_DATA9_COL				= "DATA9";
	String COMMON_DATA10_COL			= "DATA10";
	String COMMON_DATA11_COL			= "DATA11";
	String COMMON_DATA12_COL			= "DATA12";
	String COMMON_DATA13_COL			= "DATA13";
	String COMMON_DATA14_COL			= "DATA14";
	String COMMON_DATA15_COL			= "DATA15";

	String SERVER_TABLE					= "SERVER";
	String SERVER_API_ADDR_COL		= "API_ADDR";
	String SERVER_LOGIN_ADDR_COL	= "LOGIN_ADDR";
	String SERVER_LOGIN_PORT_COL	= "LOGIN_PORT";

	String STEP_COUNT_TABLE			= "STEP_COUNT";
	String STEP_DATE_COL			= "STEP_DATE";
	String STEP_BEGIN_COL			= "STEP_BEGIN";
	String STEP_END_COL				= "STEP_END";
	String STEP_RESET_COL			= "STEP_RESET";
	String STEP_COUNT_STEP_COL		= "STEP";

	String STEP_COUNT_REBOOT_TABLE	= "STEP_COUNT_WHEN_REBOOT";
	/**
	 * Aliases, so STEP_COUNT_WHEN_REBOOT uses the same column names, STEP_DATE and STEP, as
	 * STEP_COUNT.
	 */
	String REBOOT_STEP_DATE_COL		= DbConstants.STEP_DATE_COL;
	String REBOOT_STEP_COL			= DbConstants.STEP_COUNT_STEP_COL;

	String INFORMATION_TABLE		= "INFORMATION";
	/**
	 * Declared unique in createInformationTable, so duplicate IDs are rejected on insert.
	 */
	String INFO_ID_COL				= "INFOR_ID";
	String INFO_TITLE_COL			= "INFOR_TITLE";
	String INFO_URL_COL				= "INFOR_URL";
	String INFO_FLAG_COL			= "INFOR_FLAG";
	String INFO_TIME_COL			= "INFOR_TIME";
	String INFO_SAVE_TIME_COL		= "INFOR_SAVE_TIME";
	String INFO_RESOURCE_COL		= "INFOR_RESOURCE";
	String INFO_ORDER_NO_COL		= "INFOR_ORDER_NO";
}
