/*
 * Holds user-facing text as public static String fields that the Eclipse NLS library fills from a
 * properties bundle when the class is first initialized. The static initializer passes BUNDLE_NAME
 * and this class to NLS.initializeMessages. That call reads the bundle and assigns each value to
 * the field whose name equals the value's key. The JVM finishes class initialization before any
 * other code can read a static field, so the first access to any field here already sees the
 * loaded text. There are no methods, so adding a message means adding a field here and a key with
 * exactly the same spelling in the bundle's properties files.
 */
package com.syrerio.dsm.server.messages;

import org.eclipse.osgi.util.NLS;

/**
 * Provides a mechanism for internationalization (I18N) by using string constants in the messages
 * defined in the .properties files in this package.
 */
public class Messages {
    /**
     * This is a bundle base name, not a file path. NLS turns the dots into slashes and appends
     * .properties, so it resolves to a file named messages.properties in this same package on the
     * classpath. It also considers locale-specific variants of that file, such as one with a _fr
     * suffix, for the default locale.
     */
    private static final String BUNDLE_NAME = "com.syrerio.dsm.server.messages.messages";

    /**
     * None of these fields has an initializer, because NLS assigns them by reflection, using the
     * field name as the lookup key. For example, PanelName receives the entry whose key is exactly
     * PanelName. NLS only assigns fields that are public, static and not final, so changing any of
     * those modifiers leaves the field without its text.
     */
    public static String      PanelName;
    public static String      PanelName2;
    public static String      PanelName3;
    public static String      DB2PanelName;

    /**
     * Key matching is exact and case-sensitive. These three fields need entries spelled
     * GUIDeclineLicenseMsg, GUIProductSelectedMsg and GUIIllegalPastPanelMsg, capitals included.
     */
    public static String      GUIDeclineLicenseMsg;
    public static String      GUIProductSelectedMsg;
    public static String      GUIIllegalPastPanelMsg;

    /**
     * Blank lines group the fields by name only. NLS ignores declaration order and grouping, so
     * moving a field between groups changes nothing at runtime.
     */
    public static String      ProductNameTSM;
    public static String      ProductNameTSMEE;
    public static String      ProductNameSSAM;
    public static String      ProductNameTSMSAN;

    public static String      TSMDescription;
    public static String      TSMEEDescription;
    public static String      SSAMDescription;

    /**
     * If the bundle has no key for one of these fields, NLS does not throw. It stores a
     * placeholder text that names the missing key and the bundle, so a misspelled key shows up as
     * odd text at runtime rather than as a failure during class loading.
     */
    public static String      GUIAskChooseProductMsg;
    public static String      GUIAcceptLicenseRadioTxt;
    public static String      GUIAcceptDeclineRadioTxt;
    public static String      GUILicenseAgreementTitle;
    public static String      GUINonIBMLicenseAgreementTitle;
    public static String      GUINoDB2InstanceMsg;
    public static String      GUIExistDB2InstanceMsg;
    public static String      GUIUpdateInstanceChkboxTxt;
    public static String      GUIUpdateSecondaryNodeChkboxTxt;
    public static String      GUIAskCredentialMsg;
    public static String      GUIExistLocalSystemUserMsg;
    public static String      GUIInstanceUsernameLabel;
    public static String      GUIInstancePWLabel;
    public static String      GUIVerifyBotTxt;
    public static String      GUIValidateFailMsg;
    public static String      ValidatingMsg;
    public static String      ValidateSuccessMsg;
    public static String      GUICredentialExceptionsMsg;
    public static String      SilentCredentialExceptionsMsg;
    public static String      DB2CredentialPageSuccessMsg;

    /**
     * ConsoleMakedAcceptLicensePartMsg is itself the key. Renaming this field, or any other, only
     * keeps its text if the same key is renamed in every locale variant of the properties file.
     */
    public static String      ConsoleProductsBundleName;
    public static String      ConsoleAskChooseProductMsg;
    public static String      ConsoleDeclineLicenseMsg;
    public static String      ConsoleSignLicensePart1Msg;
    public static String      ConsoleSignLicensePart2Msg;
    public static String      ConsoleSignLicensePart3Msg;
    public static String      ConsoleMakedAcceptLicensePartMsg;
    public static String      ConsoleContinuePageMsg;
    public static String      ConsolePageTxt;
    public static String      ConsoleAskReadLicenseMsg;
    public static String      ConsoleNoDB2InstanceMsg;
    public static String      ConsoleInstancesListTitle;
    public static String      ConsoleInstancesNameTitle;

    /**
     * These fields are shared by the whole class loader and are not final. Any assignment to one
     * of them replaces the loaded text for every later reader.
     */
    public static String      ConsoleAskIfSecondaryNodeMsg;
    public static String      ConsoleAskIfUpgradeMsg;
    public static String      ConsoleUpgradeDefaultMsg;
    public static String      ConsoleGetSystemConsoleErrorMsg;
    public static String      ConsoleUsrnameMsg;
    public static String      ConsolePWMsg;
    public static String      ConsoleAskCredentialMsg;
    public static String      ConsoleSkipInstanceMsg;
    public static String      ConsoleValidateFailMsg;
    public static String      ConsoleValidateSuccessMsg;
    public static String      ConsoleCredentialExceptionsMsg;

    /**
     * From here on, most entries come in sets that share a stem and differ in suffix: MsgNum, Exp,
     * Action or UserAction, and Msg. For example, SilentSecondaryNodeErrorMsgNum,
     * SilentSecondaryNodeErrorExp, SilentSecondaryNodeErrorAction and SilentSecondaryNodeErrorMsg
     * are four separate keys. A set can therefore be partly filled, with some members holding real
     * text and others the missing-key placeholder.
     */
    public static String      SilentSecondaryNodeErrorMsgNum;
    public static String      SilentSecondaryNodeErrorExp;
    public static String      SilentSecondaryNodeErrorAction;
    public static String      SilentSecondaryNodeErrorMsg;
    public static String      SilentRequiredLicenseTitleMsgNum;
    public static String      SilentRequiredLicenseTitleExp;
    public static String      SilentRequiredLicenseTitleAction;
    public static String      SilentRequiredLicenseTitleMsg;
    public static String      SilentRequiredInstancePwdMsgNum;
    public static String      SilentRequiredInstancePwdExp;
    public static String      SilentRequiredInstancePwdAction;
    public static String      SilentRequiredInstancePwdMsg;
    public static String      SilentRequireIsUpdateValueMsgNum;
    public static String      SilentRequireIsUpdateValueExp;
    public static String      SilentRequireIsUpdateValueAction;
    public static String      SilentRequireIsUpdateValueMsg;
    /**
     * SilentValidateFailMsg closes this group on its own, with no MsgNum, Exp or Action companion
     * declared here.
     */
    public static String      SilentValidateFailMsg;

    /**
     * The suffixes are not uniform across sets. LocationCheck uses ErrorMsgExplanation,
     * UserAction, MsgDialogBannerMsg and MsgId, while LocationStringCheckError uses Num, Exp,
     * UserAction and Msg. Each key must be copied exactly as its field spells it, not derived from
     * the stem.
     */
    public static String      LocationCheckErrorMsgExplanation;
    public static String      LocationCheckUserAction;
    public static String      LocationCheckMsgDialogBannerMsg;
    public static String      LocationCheckMsgId;
    public static String      LocationStringCheckErrorNum;
    public static String      LocationStringCheckErrorExp;
    public static String      LocationStringCheckErrorUserAction;
    public static String      LocationStringCheckErrorMsg;
    public static String      InvalidOSMsgNum;
    public static String      InvalidOSExp;
    public static String      InvalidOSUserAction;
    public static String      InvalidOSMsg;
    public static String      InvalidZLinuxMsgNum;
    public static String      InvalidZLinuxExp;
    public static String      InvalidZLinuxUserAction;
    public static String      InvalidZLinuxMsg;
    public static String      InvalidMemoryMsgNum;
    public static String      InvalidMemoryExp;
    public static String      InvalidMemoryUserAction;
    public static String      InvalidMemoryMsg;
    public static String      RecommendedMemoryMsgNum;
    public static String      RecommendedMemoryExp;
    public static String      RecommendedMemoryUserAction;
    public static String      RecommendedMemoryMsg;
    /**
     * Several sets have only two members, a MsgNum and a Msg field, as with DB2CatalogFailed and
     * DB2UpgradeFailed here. They have no Exp or UserAction keys to supply.
     */
    public static String      DB2CatalogFailedMsgNum;
    public static String      DB2CatalogFailedMsg;
    public static String      DB2UpgradeFailedMsgNum;
    public static String      DB2UpgradeFailedMsg;
    public static String      DB2SuccessWithWarningMsgNum;
    public static String      DB2SuccessWithWarningMsg;
    public static String      DB2VersionMisMatchMsgNum;
    public static String      DB2VersionMisMatchMsg;
    public static String      DB2VersionMisMatchExp;
    public static String      DB2VersionMisMatchUserAction;
    public static String      DB2InstallFailedMsgNum;
    public static String      DB2InstallFailedMsg;
    public static String      DB2InstallFailedWithLogMsgNum;
    public static String      DB2InstallFailedWithLogMsg;
    public static String      HPMissingPatchMsgNum;
    public static String      HPMissingPatchExp;
    public static String      HPMissingPatchUserAction;
    public static String      HPMissingPatchMsg;
    public static String      ServerIsRunningMsgNum;
    public static String      ServerIsRunningExp;
    public static String      ServerIsRunningUserAction;
    public static String      ServerIsRunningMsg;
    public static String      ClusterIsRunningMsgNum;
    public static String      ClusterIsRunningExp;
    public static String      ClusterIsRunningUserAction;
    public static String      ClusterIsRunningMsg;
    /**
     * In the Stagent and Ossm sets, the Msg field is declared before Exp and UserAction. The order
     * has no effect, because each field is matched by name alone.
     */
    public static String      StagentIsRunningMsgNum;
    public static String      StagentIsRunningMsg;
    public static String      StagentIsRunningExp;
    public static String      StagentIsRunningUserAction;
    public static String      OssmIsRunningMsgNum;
    public static String      OssmIsRunningMsg;
    public static String      OssmIsRunningExp;
    public static String      OssmIsRunningUserAction;
    public static String      LibAIOMissingMsgNum;
    public static String      LibAIOMissingExp;
    public static String      LibAIOMissingUserAction;
    public static String      LibAIOMissingMsg;
    public static String      KshMissingMsgNum;
    public static String      KshMissingExp;
    public static String      KshMissingUserAction;
    public static String      KshMissingMsg;
    public static String      GenericLibMissingMsgNum;
    public static String      GenericLibMissingExp;
    public static String      GenericLibMissingUserAction;
    public static String      GenericLibMissingMsg;
    public static String      GunzipMissingMsgNum;
    public static String      GunzipMissingExp;
    public static String      GunzipMissingUserAction;
    public static String      GunzipMissingMsg;
    public static String      KernelNot64BitMsgNum;
    public static String      KernelNot64BitExp;
    public static String      KernelNot64BitUserAction;
    public static String      KernelNot64BitMsg;
    public static String      SELinuxEnforcedMsgNum;
    public static String      SELinuxEnforcedExp;
    public static String      SELinuxEnforcedUserAction;
    public static String      SELinuxEnforcedMsg;
    public static String      GenericDownLevelLibMsgNum;
    public static String      GenericDownLevelLibExp;
    public static String      GenericDownLevelLibUserAction;
    public static String      GenericDownLevelLibMsg;
    public static String      SolarisIsBelowUpdate10MsgNum;
    public static String      SolarisIsBelowUpdate10Msg;
    public static String      SolarisIsBelowUpdate10Exp;
    public static String      SolarisIsBelowUpdate10UserAction;
    /**
     * The _1 suffix is part of each of these four keys. For example, the bundle entry must read
     * AIXIsBelowMinMsgNum_1, and an entry named AIXIsBelowMinMsgNum would not reach this field.
     */
    public static String      AIXIsBelowMinMsgNum_1;
    public static String      AIXIsBelowMinMsg_1;
    public static String      AIXIsBelowMinExp_1;
    public static String      AIXIsBelowMinUserAction_1;
    public static String      SLES11IsBelowSPMsgNum;
    public static String      SLES11IsBelowSPMsg;
    public static String      SLES11IsBelowSPExp;
    public static String      SLES11IsBelowSPUserAction;
    /**
     * SLES11IsBelowSP and SLES12IsBelowSP2 are separate stems, so text given for one set never
     * fills the other.
     */
    public static String      SLES12IsBelowSP2MsgNum;
    public static String      SLES12IsBelowSP2Msg;
    public static String      SLES12IsBelowSP2Exp;
    public static String      SLES12IsBelowSP2UserAction;
    public static String      DiskSpaceErrMsgNum;
    public static String      DiskSpaceErrExp;
    public static String      DiskSpaceErrUserAction;
    public static String      DiskSpaceErrMsg;
    public static String      TSMEarlyVersionMsgNum;
    public static String      TSMEarlyVersionMsg;
    public static String      TSMEarlyVersionExp;
    public static String      TSMEarlyVersionUserAction;
    /**
     * This set uses MsgExp and MsgUserAction where most sets use Exp and UserAction. Its keys are
     * therefore NewPathIsDiffMsgExp and NewPathIsDiffMsgUserAction.
     */
    public static String      NewPathIsDiffMsgNum;
    public static String      NewPathIsDiffMsg;
    public static String      NewPathIsDiffMsgExp;
    public static String      NewPathIsDiffMsgUserAction;
    public static String      DB2UninstallFailedMsgNum;
    public static String      DB2UninstallFailedMsg;
    public static String      DB2UninstallFailedWithLogMsgNum;
    public static String      DB2UninstallFailedWithLogMsg;
    public static String      StopDB2InstancesMsgNum;
    public static String      StopDB2InstancesMsg;
    public static String      StopDB2InstancesExp;
    public static String      StopDB2InstancesUserAction;
    public static String      DropDB2InstancesFailedMsgNum;
    public static String      DropDB2InstancesFailedMsg;
    public static String      DB2InstanceVarWarningMsgNum;
    public static String      DB2InstanceVarWarningMsg;
    public static String      DB2UserProfileWarningMsgNum;
    public static String      DB2UserProfileWarningMsg;
    public static String      DB2CatalogWarningMsgNum;
    public static String      DB2CatalogWarningMsg;
    public static String      DB2UpgradeWarningMsgNum;
    public static String      DB2UpgradeWarningMsg;
    public static String      DB2DefaultDBPathWarningMsgNum;
    public static String      DB2DefaultDBPathWarningMsg;
    public static String      CreateDB2InstancesFailedMsgNum;
    public static String      CreateDB2InstancesFailedMsg;
    public static String      SuNotAvailableFreshInstallMsgNum;
    public static String      SuNotAvailableFreshInstallMsg;
    public static String      SuNotAvailableFreshInstallExp;
    public static String      SuNotAvailableFreshInstallUserAction;
    public static String      SuNotAvailableUpgradeMsgNum;
    public static String      SuNotAvailableUpgradeMsg;
    public static String      SuNotAvailableUpgradeExp;
    public static String      SuNotAvailableUpgradeUserAction;
    /**
     * The Windows sets from here down to WindowsUninstallFailed each have only MsgNum and Msg
     * members.
     */
    public static String      WindowsInstallRunningFailMsgNum;
    public static String      WindowsInstallRunningFailMsg;
    public static String      WindowsRebootRequiredMsgNum;
    public static String      WindowsRebootRequiredMsg;
    public static String      WindowsInstallFailedMsgNum;
    public static String      WindowsInstallFailedMsg;
    public static String      WindowsUninstallFailedMsgNum;
    public static String      WindowsUninstallFailedMsg;
    /**
     * This stem begins with a lowercase letter, and the key must keep that case, as in
     * xlCDownLevelLibMsgNum.
     */
    public static String      xlCDownLevelLibMsgNum;
    public static String      xlCDownLevelLibMsg;
    public static String      xlCDownLevelLibExp;
    public static String      xlCDownLevelLibUserAction;
    public static String      DB2UpgradeUninstallFailedMsgNum;
    public static String      DB2UpgradeUninstallFailedMsg;
    public static String      LocationCheckWindowsErrorNum;
    public static String      LocationCheckWindowsErrorExp;
    public static String      LocationCheckWindowsErrorUserAction;
    public static String      LocationCheckWindowsErrorMsg;
    public static String      LocationCheckPathLengthErrorNum;
    public static String      LocationCheckPathLengthErrorExp;
    public static String      LocationCheckPathLengthErrorUserAction;
    public static String      LocationCheckPathLengthErrorMsg;
    public static String      LocationCheckFSTypeNum;
    public static String      LocationCheckFSTypeExp;
    public static String      LocationCheckFSTypeUserAction;
    public static String      LocationCheckFSTypeMsg;
    public static String      DB2CopyCheckWindowsMsgNum;
    public static String      DB2CopyCheckWindowsExp;
    public static String      DB2CopyCheckWindowsAction;
    public static String      DB2CopyCheckWindowsMsg;
    /**
     * This set has three members: MsgNum, UserAction and Msg, with no Exp field.
     */
    public static String      Db2ckupgradeFailedMsgNum;
    public static String      Db2ckupgradeFailedUserAction;
    public static String      Db2ckupgradeFailedMsg;
    public static String      WinSecurePolicyLUAMsgNum;
    public static String      WinSecurePolicyLUAExp;
    public static String      WinSecurePolicyLUAAction;
    public static String      WinSecurePolicyLUAMsg;
    public static String      WinSecurePolicyFATMsgNum;
    public static String      WinSecurePolicyFATExp;
    public static String      WinSecurePolicyFATAction;
    public static String      WinSecurePolicyFATMsg;
    /**
     * These fields spell MSgNum and MSg with those capitals. Because matching is case-sensitive,
     * the bundle keys must read UnixGrepInvalidMSgNum and UnixGrepInvalidMSg, not MsgNum and Msg.
     */
    public static String      UnixGrepInvalidMSgNum;
    public static String      UnixGrepInvalidExp;
    public static String      UnixGrepInvalidAction;
    public static String      UnixGrepInvalidMSg;
    /**
     * PasswordExpiredMsg is a single field with no number, explanation or action companion in this
     * class.
     */
    public static String      PasswordExpiredMsg;
    public static String      PowerLevelMissingMsgNum;
    public static String      PowerLevelMissingMsg;
    public static String      PowerLevelMissingExp;
    public static String      PowerLevelMissingUserAction;
    public static String      PowerLevelTooLowMsgNum;
    public static String      PowerLevelTooLowMsg;
    public static String      PowerLevelTooLowExp;
    public static String      PowerLevelTooLowUserAction;
    public static String      TmpCheckMsgNum;
    public static String      TmpCheckMsg;
    public static String      TmpCheckExp;
    public static String      TmpCheckUserAction;

    /**
     * The same four-part pattern continues below. Each new stem needs all four keys in the bundle
     * for every member to get real text.
     */
    public static String      VACPPDownLevelLibMsgNum;
    public static String      VACPPDownLevelLibMsg;
    public static String      VACPPDownLevelLibExp;
    public static String      VACPPDownLevelLibUserAction;
    public static String      LIBXLCDownLevelLibMsgNum;
    public static String      LIBXLCDownLevelLibMsg;
    public static String      LIBXLCDownLevelLibExp;
    public static String      LIBXLCDownLevelLibUserAction;
    public static String      PassAuthWarningMsgNum;
    public static String      PassAuthWarningMsg;
    public static String      PassAuthWarningExp;
    public static String      PassAuthWarningUserAction;
    /**
     * LIBXLCDownLevelPPC and LIBXLCDownLevelLib share a prefix but are distinct stems with their
     * own keys.
     */
    public static String      LIBXLCDownLevelPPCMsgNum;
    public static String      LIBXLCDownLevelPPCMsg;
    public static String      LIBXLCDownLevelPPCExp;
    public static String      LIBXLCDownLevelPPCUserAction;
    public static String      DB2LinkErrorMsgNum;
    public static String      DB2LinkErrorMsg;
    public static String      DB2LinkErrorExp;
    public static String      DB2LinkErrorUserAction;
    /**
     * The RPMError set uses Num rather than MsgNum for its number field, so its key is
     * RPMErrorNum.
     */
    public static String      RPMErrorNum;
    public static String      RPMErrorMsg;
    public static String      RPMErrorExp;
    public static String      RPMErrorUserAction;

    /**
     * SLESIsBelowSP is a third stem, alongside SLES11IsBelowSP and SLES12IsBelowSP2 declared
     * earlier. Each has its own keys, so text for one leaves the others untouched.
     */
    public static String      SLESIsBelowSPMsgNum;
    public static String      SLESIsBelowSPMsg;
    public static String      SLESIsBelowSPExp;
    public static String      SLESIsBelowSPUserAction;

    /**
     * PowerLevelLow and PowerLevelDep join the PowerLevelMissing and PowerLevelTooLow sets
     * declared earlier. NLS treats all of them as unrelated keys, so each set is filled
     * independently.
     */
    public static String      PowerLevelLowMsgNum;
    public static String      PowerLevelLowMsg;
    public static String      PowerLevelLowExp;
    public static String      PowerLevelLowUserAction;

    public static String      PowerLevelDepMsgNum;
    public static String      PowerLevelDepMsg;
    public static String      PowerLevelDepExp;
    public static String      PowerLevelDepUserAction;

    /**
     * A new field may be added here or anywhere else in the class, as long as it has no
     * initializer. Static initializers run in textual order, so a field with an initializer
     * declared after the loading block would overwrite the value NLS had just assigned.
     */
    public static String      HostnameMissingMsgNum;
    public static String      HostnameMissingExp;
    public static String      HostnameMissingUserAction;
    public static String      HostnameMissingMsg;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);

    }

    /**
     * The private constructor prevents instances from being created outside this class, because
     * all the state is static. The first read of any field triggers the static initializer, which
     * loads the bundle exactly once per class loader.
     */
    private Messages() {

    }

}
