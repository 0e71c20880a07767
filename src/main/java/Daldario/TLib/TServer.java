/*
 * Keeps a client link to a telephony server. It opens a socket, starts a listen thread that hands
 * incoming events to a dispatch handler, and turns each request method into a PackedMsg written to
 * that socket. Nearly every request is built by CreateMsg_DN, which sets the message type and an
 * optional ThisDN, and is sent by SendMsg, which stamps a fresh reference ID from a synchronized
 * counter and returns it. When TLib.isHS() is true (HS mode), sending, closing, reconfiguring and
 * dispatching go to the Cluster object in ha instead of the single socket. OpenServerEx or
 * OpenServerX must run before requests on the single-link path, because SendMsgInternal writes
 * straight to serverSocket.
 */
package Daldario.TLib;

import Daldario.ComLib.CLSocket;
import Daldario.ComLib.Pack.PackedMsgLib;
import Daldario.ComLib.TKV.TKVList;
import Daldario.ComLib.XKV.XKVList;
import Daldario.ComLib.XKV.XKVPair;
import Daldario.ComLib.protocol.Protocol;
import Daldario.ComLib.protocol.addp.ADDP;

/**
 * Implements TServerDispatchHandler, so dispatch_function here is the entry point for events, and
 * this object is passed to the listen thread's constructor. Implementing EventFactoryIF lets
 * createEvent defer to the caller's handler when that handler can build events. The RouteTypeNames
 * and TreatmentTypeNames arrays used by the name getters near the end are not declared in this
 * class, so they come through the implemented interfaces.
 */
public class TServer
implements TServerDispatchHandler, EventFactoryIF, Names
{
    public static final String version = "7.0.100.00 Java";

    /**
     * Keys read from the OpenServerX configuration list. cfgGetHost tries host first and hostname
     * second, and cfgGetPort reads port. In HS mode all three keys are deleted from the copy of
     * the list kept in ServerInfo, while the protocol is built from the full list.
     */
    private static final String CONN_CFG_HOST_KEY = "host";
    private static final String CONN_CFG_HOST_ALT = "hostname";
    private static final String CONN_CFG_PORT_KEY = "port";


    /**
     * Sent as AttributeProtocolVersion in the register-client message that OpenServerInternal
     * writes right after the socket opens, outside the SendMsg path.
     */
    public static final String T_PROTOCOL_VERSION = "tserver protocol 4.2";

    /**
     * Holds the next reference ID to hand out. It starts at 1 and only the synchronized
     * getNextReferenceID advances it, so two threads never get the same value until the int wraps
     * from Integer.MAX_VALUE to Integer.MIN_VALUE. getReferenceID and setReferenceID read and
     * replace this same next value, not the last one used.
     */
    protected int referenceID = 1;

    /**
     * Accepted values for open_mode. OpenServerInternal rejects anything outside
     * OpenMode_Sync..OpenMode_LAST with code 2 and then rejects OpenMode_Sync with code 1, so only
     * OpenMode_Async (1) reaches the socket open. Raising OpenMode_LAST widens the range check.
     */
    public static final int OpenMode_Sync = 0;
    public static final int OpenMode_Async = 1;
    public static final int OpenMode_LAST = OpenMode_Async;

    /**
     * These repeat the values of OpenMode_Sync and OpenMode_Async under shorter names. Nothing in
     * this class reads them.
     */
    public static final int SyncMode  	      = 0;
    public static final int AsyncMode 	      = 1;

    /**
     * Selectors for TSetParamHA. Each is a distinct single bit, but TSetParamHA matches exactly
     * one selector per call, so an OR such as 0x1 | 0x2 = 3 falls to the default branch and
     * returns -1 without setting anything.
     */
    public static final int THA_CON_TIMEOUT                  		= 0x1	;
    public static final int THA_SWO_TIMEOUT                  		= 0x2	;
    public static final int THA_BRC_ATTEMPTS                 		= 0x4	;
    public static final int THA_BRC_INTERVAL                 		= 0x8	;

    /**
     * Passed as msg_id to TGetXCaps to OR one capability's value across every message entry
     * instead of reading it for a single message.
     */
    public static final int XCAPS_ANY_MESSAGE                		= -1	;
    
    /**
     * Values for the mode argument of RegisterAddress, sent as AttributeRegisterMode. ModeShare,
     * ModePrivate and ModeMonitor below carry the same three numbers, so either name set gives the
     * same message.
     */
    public static final int RegisterMode_Share   	= 0;
    public static final int RegisterMode_Private 	= 1;
    public static final int RegisterMode_Monitor 	= 2;

    public static final int ModeShare   	    = 0;
    public static final int ModePrivate 	    = 1;
    public static final int ModeMonitor 	    = 2;
    
    /**
     * Values for controlMode in RegisterAddress and UnregisterAddress, sent as
     * AttributeControlMode. The RegisterDefault, RegisterForce and RegisterLocal group repeats
     * them.
     */
    public static final int CtrlMode_RegisterDefault =  0;
    public static final int CtrlMode_RegisterForce   =  1;
    public static final int CtrlMode_RegisterLocal   =  2;

    public static final int RegisterDefault =  0;
    public static final int RegisterForce   =  1;
    public static final int RegisterLocal   =  2;
    
    /**
     * Address type codes sent as AttributeAddressType by RegisterAddress and QueryAddress. They
     * run without gaps from 0 to 13 and then jump to 99 for AddressTypeOther, so no range check
     * here can use a single upper bound.
     */
    public static final int AddressTypeUnknown    = 0;
    public static final int AddressTypeDN         = 1;
    public static final int AddressTypePosition   = 2;
    public static final int AddressTypeQueue      = 3;
    public static final int AddressTypeRouteDN    = 4;
    public static final int AddressTypeTrunk      = 5;
    public static final int AddressTypeVoiceChannel  = 6;
    public static final int AddressTypeDataChannel   = 7;
    public static final int AddressTypeAnnouncement  = 8;
    public static final int AddressTypeASAI          = 9;
    public static final int AddressTypeACDGroup      = 10;
    public static final int AddressTypeVSP           = 11;
    public static final int AddressTypeRouteQueue	= 12;
    public static final int AddressTypeAgentID		= 13;
    public static final int AddressTypeOther         = 99;

    /**
     * Request and event codes share one number space. Requests start at 0 and events at 50, and
     * later requests such as RequestSendDTMF (97), RequestRedirectCall (103) and the Network
     * requests (171 to 177) sit among event codes. Each request builder passes one of these as the
     * PackedMsg type, and getMessageTypeName names any value from 0 to 179 through
     * TEvent.getEventName.
     */
    public static final int RequestRegisterClient     = 0;
    public static final int RequestQueryServer        = 1;
    public static final int RequestQueryAddress       = 2;
    public static final int RequestRegisterAddress    = 3;
    public static final int RequestUnregisterAddress  = 4;
    public static final int RequestRegisterAll             = 5;
    public static final int RequestUnregisterAll           = 6;
    public static final int RequestSetInputMask            = 7;
    public static final int RequestAgentLogin              = 8;
    public static final int RequestAgentLogout             = 9;
    public static final int RequestAgentReady              = 10;
    public static final int RequestAgentNotReady           = 11;
    public static final int RequestSetDNDOn                = 12;
    public static final int RequestSetDNDOff               = 13;
    public static final int RequestMakeCall                = 14;
    public static final int RequestMakePredictiveCall      = 15;
    public static final int RequestAnswerCall              = 16;
    public static final int RequestReleaseCall             = 17;
    public static final int RequestHoldCall                = 18;
    public static final int RequestRetrieveCall            = 19;
    public static final int RequestInitiateConference      = 20;
    public static final int RequestCompleteConference      = 21;
    public static final int RequestDeleteFromConference    = 22;
    public static final int RequestInitiateTransfer        = 23;
    public static final int RequestMuteTransfer            = 24;
    public static final int RequestSingleStepTransfer      = 25;
    public static final int RequestCompleteTransfer        = 26;
    public static final int RequestMergeCalls              = 27;
    public static final int RequestAlternateCall           = 28;
    public static final int RequestReconnectCall           = 29;
    public static final int RequestAttachUserData          = 30;
    public static final int RequestUpdateUserData          = 31;
    public static final int RequestDeleteUserData          = 32;
    public static final int RequestDeletePair              = 33;
    public static final int RequestCallForwardSet          = 34;
    public static final int RequestCallForwardCancel       = 35;
    public static final int RequestRouteCall               = 36;
    public static final int RequestGiveMusicTreatment      = 37;
    public static final int RequestGiveSilenceTreatment    = 38;
    public static final int RequestGiveRingBackTreatment   = 39;
    public static final int RequestLoginMailBox           = 40;
    public static final int RequestLogoutMailBox           = 41;
    public static final int RequestOpenVoiceFile           = 42;
    public static final int RequestCloseVoiceFile          = 43;
    public static final int RequestPlayVoiceFile           = 44;
    public static final int RequestCollectDigits           = 45;
    public static final int RequestSetMessageWaitingOn     = 46;
    public static final int RequestSetMessageWaitingOff    = 47;
    public static final int RequestDistributeUserEvent     = 48;
	public static final int RequestDistributeEvent         = 49;

    /**
     * OpenServerInternal builds an event with this code itself and dispatches it locally once the
     * listen thread is started, before the register-client request goes out.
     */
    public static final int EventServerConnected           = 50;
    public static final int EventServerDisconnected        = 51;
    public static final int EventError                     = 52;
    public static final int EventRegistered                = 53;
    public static final int EventUnregistered              = 54;
    public static final int EventRegisteredAll             = 55;
    public static final int EventUnregisteredAll           = 56;
    public static final int EventQueued                    = 57;
    public static final int EventDiverted                  = 58;
    public static final int EventAbandoned                 = 59;
    public static final int EventRinging                   = 60;
    public static final int EventDialing                   = 61;
    public static final int EventNetworkReached            = 62;
    public static final int EventDestinationBusy           = 63;
    public static final int EventEstablished               = 64;
    public static final int EventReleased                  = 65;
    public static final int EventHeld                      = 66;
    public static final int EventRetrieved                 = 67;
    public static final int EventPartyChanged              = 68;
    public static final int EventPartyAdded                = 69;
    public static final int EventPartyDeleted              = 70;
    public static final int EventRouteRequest              = 71;
    public static final int EventRouteUsed                 = 72;
    public static final int EventAgentLogin                = 73;
    public static final int EventAgentLogout               = 74;
    public static final int EventAgentReady                = 75;
    public static final int EventAgentNotReady             = 76;
    public static final int EventDNDOn                     = 77;
    public static final int EventDNDOff                    = 78;
    public static final int EventMailBoxLogin             = 79;
    public static final int EventMailBoxLogout             = 80;
    public static final int EventVoiceFileOpened           = 81;
    public static final int EventVoiceFileClosed           = 82;
    public static final int EventVoiceFileEndPlay          = 83;
    public static final int EventDigitsCollected           = 84;
    public static final int EventAttachedDataChanged       = 85;
    public static final int EventOffHook                   = 86;
    public static final int EventOnHook                    = 87;
    public static final int EventForwardSet                = 88;
    public static final int EventForwardCancel             = 89;
    public static final int EventMessageWaitingOn          = 90;
    public static final int EventMessageWaitingOff         = 91;
    public static final int EventAddressInfo               = 92;
    public static final int EventServerInfo                = 93;
    public static final int EventLinkDisconnected          = 94;
    public static final int EventLinkConnected             = 95;
    public static final int EventUserEvent                 = 96;
    /**
     * A request code placed among the event codes; SendDTMF uses it as its message type, and
     * getMessageTypeName looks it up like any other code below MessageIDMAX.
     */
    public static final int RequestSendDTMF                = 97;
    public static final int EventDTMFSent                  = 98;
    public static final int EventResourceAllocated         = 99;
    public static final int EventResourceFreed             = 100;
    public static final int EventRemoteConnectionSuccess   = 101;
	public static final int EventRemoteConnectionFailed    = 102;
	public static final int RequestRedirectCall            = 103;
	public static final int RequestListenDisconnect        = 104;
	public static final int RequestListenReconnect         = 105;
	public static final int EventListenDisconnected        = 106;
	public static final int EventListenReconnected         = 107;
	public static final int RequestQueryCall               = 108;
	public static final int EventPartyInfo                 = 109;
	public static final int RequestClearCall               = 110;
	public static final int RequestSetCallInfo             = 111;
	public static final int EventCallInfoChanged           = 112;
	public static final int RequestApplyTreatment          = 113;
	public static final int EventTreatmentApplied          = 114;
	public static final int EventTreatmentNotApplied       = 115;
	public static final int EventTreatmentEnd              = 116;
	public static final int EventHardwareError             = 117;
	public static final int EventAgentAfterCallWork        = 118;
	public static final int EventTreatmentRequired         = 119;
	public static final int RequestSingleStepConference    = 120;
	public static final int RequestQuerySwitch             = 121;
	public static final int EventSwitchInfo                = 122;
	public static final int RequestGetAccessNumber         = 123;
	public static final int RequestCancelReqGetAccessNumber= 124;
	public static final int EventAnswerAccessNumber        = 125;
	public static final int EventReqGetAccessNumberCanceled= 126;
	public static final int RequestReserveAgent            = 127;
	public static final int EventAgentReserved             = 128;
	public static final int RequestReserveAgentAndGetAccessNumber = 129;
	public static final int RequestAgentSetIdleReason      = 130;
	public static final int EventAgentIdleReasonSet        = 131;
	public static final int EventRestoreConnection         = 132;
	public static final int EventPrimaryChanged            = 133;
	public static final int RequestLostBackupConnection   = 134;
	public static final int RequestSetDNInfo              = 135;
	public static final int RequestQueryLocation           = 136;
	public static final int EventLocationInfo              = 137;
	public static final int EventACK                       = 138;
	public static final int RequestMonitorNextCall         = 139;
	public static final int RequestCancelMonitoring        = 140;
	public static final int EventMonitoringNextCall        = 141;
	public static final int EventMonitoringCancelled       = 142;
	public static final int RequestSetMuteOn               = 143;
	public static final int RequestSetMuteOff              = 144;
	public static final int EventMuteOn                    = 145;
	public static final int EventMuteOff                   = 146;
	public static final int EventDNOutOfService            = 147;
	public static final int EventDNBackInService           = 148;
	public static final int RequestPrivateService          = 149;
	public static final int EventPrivateInfo               = 150;
	public static final int EventBridged                   = 151;
	public static final int EventQueueLogout               = 152;
	public static final int EventReserved_1                = 153;
	public static final int EventReserved_2                = 154;
	public static final int EventReserved_3                = 155;
	public static final int EventReserved_4                = 156;
	public static final int EventReserved_5                = 157;
	public static final int EventReserved_6                = 158;
	public static final int EventReserved_7                = 159;
	public static final int EventCallCreated               = 160;
	public static final int EventCallDataChanged           = 161;
	public static final int EventCallDeleted               = 162;
	public static final int EventCallPartyAdded            = 163;
	public static final int EventCallPartyState            = 164;
	public static final int EventCallPartyMoved            = 165;
	public static final int EventCallPartyDeleted          = 166;
	public static final int RequestStartCallMonitoring     = 167;
	public static final int RequestStopCallMonitoring      = 168;
	public static final int RequestSendReturnReceipt       = 169;
	public static final int EventReturnReceipt             = 170;
	public static final int RequestNetworkConsult          = 171;
	public static final int RequestNetworkAlternate        = 172;
	public static final int RequestNetworkTransfer         = 173;
	public static final int RequestNetworkMerge            = 174;
	public static final int RequestNetworkReconnect        = 175;
	public static final int RequestNetworkSingleStepTransfer = 176;
	public static final int RequestNetworkPrivateService   = 177;
	public static final int EventNetworkCallStatus         = 178;
	public static final int EventNetworkPrivateInfo        = 179;


    /**
     * Exclusive upper bound on message codes. getMessageTypeName returns the plain digits for 180
     * and above, and for anything below 0, instead of looking up a name. A new code at 180 or
     * above gets a name only if this bound is raised to cover it.
     */
    public static final int MessageIDMAX = 180;

    /**
     * Keys that tag each value inside a PackedMsg. The request builders and EventToMsg choose one
     * key per value they add, and the numbers run contiguously from 0 to 140.
     */
    public static final int AttributeProtocolVersion = 0;
    public static final int AttributeErrorMessage = 1;
    public static final int AttributeReferenceID = 2;
    public static final int AttributeCallID = 3;
    public static final int AttributeNodeID = 4;
    public static final int AttributeNetworkCallID = 5;
    public static final int AttributeNetworkNodeID = 6;
    public static final int AttributeTransferredNetworkCallID = 7;
    public static final int AttributeTransferredNetworkNodeID = 8;
    public static final int AttributeConnID = 9;
    public static final int AttributePreviousConnID = 10;
    public static final int AttributeTransferConnID = 11;
    public static final int AttributeConferenceConnID = 12;
    public static final int AttributeCallState = 13;
    public static final int AttributeAgentID = 14;
    public static final int AttributeAgentStateReasonUnused = 15;
    public static final int AttributeAgentWorkMode = 16;
    public static final int AttributeReason = 17;
    public static final int AttributeDNIS = 18;
    public static final int AttributeANI = 19;
    public static final int AttributeThisDN = 20;
    public static final int AttributeThisQueue = 21;
    public static final int AttributeThisTrunk = 22;
    public static final int AttributeThisDNRole = 23;
    public static final int AttributeOtherDN = 24;
    public static final int AttributeOtherQueue = 25;
    public static final int AttributeOtherTrunk = 26;
    public static final int AttributeOtherDNRole = 27;
    public static final int AttributeThirdPartyDN = 28;
    public static final int AttributeThirdPartyQueue = 29;
    public static final int AttributeThirdPartyTrunk = 30;
    public static final int AttributeThirdPartyDNRole = 31;
    public static final int AttributeMusicPath = 32;
    public static final int AttributeVoiceFileName = 33;
    public static final int AttributeFileHandle = 34;
    public static final int AttributeUserID = 35;
    public static final int AttributePassword = 36;
    public static final int AttributeVoiceSegment = 37;
    public static final int AttributeVoiceIFlag = 38;
    public static final int AttributeVoiceCFlag = 39;
    public static final int AttributeNumberOfDigits = 40;
    public static final int AttributeTerminateDigits = 41;
    public static final int AttributeTimeout = 42;
    public static final int AttributeCollectedDigits = 43;
    public static final int AttributeLastDigit = 44;
    public static final int AttributeInputMask = 45;
    public static final int AttributeErrorCode = 46;
    public static final int AttributeAddressType = 47;
    public static final int AttributeAddressMode = 48;
    public static final int AttributeRegisterMode = 49;
    public static final int AttributeControlMode = 50;
    public static final int AttributeUserData = 51;
    public static final int AttributeDataKey = 52;
    public static final int AttributeExtensions = 53;
    public static final int AttributeCallType = 54;
    public static final int AttributeCallingLineName = 55;
    public static final int AttributeAddressInfoType = 56;
    public static final int AttributeAddressInfoStatus = 57;
    public static final int AttributeUserEvent = 58;
    public static final int AttributeCommunicationDN = 59;
    public static final int AttributeRouteType = 60;
    public static final int AttributeServerVersion = 61;
    public static final int AttributeServerRole = 62;
    public static final int AttributeServerCapabilityMask = 63;
    public static final int AttributeApplicationName = 64;
    public static final int AttributeApplicationPassword = 65;
    public static final int AttributeMergeType = 66;
    public static final int AttributeForwardMode = 67;
    public static final int AttributeDTMFDigits = 68;
    public static final int AttributeLocation = 69;

    public static final int AttributeRemoteLocation = 70;
    public static final int AttributeRemoteConnID = 71;
    public static final int AttributeRemoteDN = 72;
    public static final int AttributeMakeCallType = 73;
    public static final int AttributeCallInfoType = 74;

    public static final int AttributeHomeLocation          = 75;
    public static final int AttributeCustomerID            = 76;
    public static final int AttributeFirstTransferHomeLocation = 77;
    public static final int AttributeFirstTransferOrigDN   = 78;
    public static final int AttributeLastTransferHomeLocation = 79;
    public static final int AttributeLastTransferOrigDN    = 80;

    public static final int AttributeSetOperation           = 81;
    public static final int AttributeNewConnID              = 82;
    public static final int AttributeTreatmentType          = 83;
    public static final int AttributeTreatmentParms         = 84;
    public static final int AttributeCLID                   = 85;
    public static final int AttributeTimeinSecs             = 86;
    public static final int AttributeTimeinuSecs            = 87;
    public static final int AttributeSwitchInfoType         = 88;
    public static final int AttributeXRouteType             = 89;
    public static final int AttributeAccessNumber           = 90;
    public static final int AttributeXReferenceID           = 91;
    public static final int AttributePlace                  = 92;
    public static final int AttributePriority               = 93;
    public static final int AttributeAgentIdleReason        = 94;
    public static final int AttributeRegistrationCode       = 95;
	public static final int AttributeDNSyncInfo             = 96;
	public static final int AttributeMediaType              = 97;
	public static final int AttributeLocationInfoType       = 98;
	public static final int AttributeOriginalConnID         = 99;
	public static final int AttributeConsultType            = 100;
	public static final int AttributeMonitorNextCallType    = 101;
    public static final int AttributeClientID               = 102;
    public static final int AttributeProtocolID             = 103;
    public static final int AttributePreviousCallID         = 104;
	public static final int AttributePrivateMsgID           = 105;
	public static final int AttributeFirstTransferConnID    = 106;
	public static final int AttributeLastTransferConnID     = 107;
	public static final int AttributeSessionID              = 108;
	public static final int AttributeHost                   = 109;
	public static final int AttributePort                   = 110;
	public static final int AttributeDBID                   = 111;
	public static final int AttributeOtherDBID              = 112;
	public static final int AttributeThirdPartyDBID         = 113;
	public static final int AttributeCause                  = 114;
	public static final int AttributeDN                     = 115;
	public static final int AttributeDialedNumber           = 116;
	public static final int AttributeOriginConnID           = 117;
	public static final int AttributeRefConnID              = 118;
	public static final int AttributeReliability            = 119;
	public static final int AttributeTimeStamp              = 120;
	public static final int AttributeSwitchTime             = 121;
	public static final int AttributePartyID                = 122;
	public static final int AttributePartyType              = 123;
	public static final int AttributePartyState             = 124;
	public static final int AttributeRefParty               = 125;
	public static final int AttributeCtrlParty              = 126;
	public static final int AttributeRemoteLoc              = 127;
	public static final int AttributeRemoteParty            = 128;
	public static final int AttributeDevice                 = 129;
	public static final int AttributeReserved_1             = 130;
	public static final int AttributeReserved_2             = 131;
	public static final int AttributeUpdateRevision         = 132;
	public static final int AttributeReturnReceipt          = 133;
	public static final int AttributeReturnReceiptDN        = 134;
	public static final int AttributeServerXCapabilities    = 135;
	public static final int AttributeNetworkCallState       = 136;
	public static final int AttributeNetworkDestState       = 137;
	public static final int AttributeNetworkPartyRole       = 138;
	public static final int AttributeNetworkOrigDN          = 139;
	public static final int AttributeNetworkDestDN          = 140;

	/**
	 * One past the highest attribute key above; nothing in this class reads it.
	 */
	public static final int AttributeIDMAX = 141;


    /**
     * Call type values. EventToMsg copies an event's CallType into AttributeCallType only when it
     * is 0 or more, so -1 marks an unset type.
     */
    public static final int CallTypeUnknown    = 0;
    public static final int CallTypeInternal   = 1;
    public static final int CallTypeInbound    = 2;
    public static final int CallTypeOutbound   = 3;
    public static final int CallTypeConsult    = 4;


    /**
     * Call state codes carried in AttributeCallState. They run from 0 to 31 and then skip to 49
     * and 50, so a check that stops at 31 would leave out CallStateDeafened and CallStateHeld.
     */
    public static final int CallStateOk                      = 0;
    public static final int CallStateTransferred             = 1;
    public static final int CallStateConferenced             = 2;
    public static final int CallStateGeneralError            = 3;
    public static final int CallStateSystemError             = 4;
    public static final int CallStateRemoteRelease           = 5;
    public static final int CallStateBusy                    = 6;
    public static final int CallStateNoAnswer                = 7;
    public static final int CallStateSitDetected             = 8;
    public static final int CallStateAnsweringMachineDetected= 9 ;
    public static final int CallStateAllTrunksBusy           = 10;
    public static final int CallStateSitInvalidnum           = 11;
    public static final int CallStateSitVacant               = 12;
    public static final int CallStateSitIntercept            = 13;
    public static final int CallStateSitUnknown              = 14;
    public static final int CallStateSitNocircuit            = 15;
    public static final int CallStateSitReorder              = 16;
    public static final int CallStateFaxDetected             = 17;
    public static final int CallStateQueueFull               = 18;
    public static final int CallStateCleared                 = 19;
    public static final int CallStateOverflowed              = 20;
    public static final int CallStateAbandoned               = 21;
    public static final int CallStateRedirected              = 22;
    public static final int CallStateForwarded               = 23;
    public static final int CallStateConsult                 = 24;
    public static final int CallStatePickedup                = 25;
    public static final int CallStateDropped                 = 26;
    public static final int CallStateDroppednoanswer         = 27;
	public static final int CallStateUnknown                 = 28;
	public static final int CallStateCovered                 = 29;
    public static final int CallStateConverseOn              = 30;
    public static final int CallStateBridged                 = 31;
    public static final int CallStateDeafened                = 49;
    public static final int CallStateHeld                    = 50;


    /**
     * Party role codes. EventToMsg sends an event's ThisDNRole, OtherDNRole and ThirdPartyDNRole
     * with these values, each only when it is 0 or more.
     */
    public static final int RoleUnknown           = 0;
    public static final int RoleOrigination       = 1;
    public static final int RoleDestination       = 2;
    public static final int RoleConferenceMember  = 3;
    public static final int RoleNewParty          = 4;
    public static final int RoleAddedBy           = 5;
    public static final int RoleDeletedBy         = 6;
    public static final int RoleTransferredBy     = 7;
    public static final int RoleDeletedParty      = 8;
    public static final int RoleConferencedBy     = 9;
    public static final int RoleObserver          = 10;


    /**
     * Values for makeCallType, which MakeCall always packs as AttributeMakeCallType.
     */
    public static final int MakeCallRegular         = 0;
    public static final int MakeCallDirectAgent     = 1;
    public static final int MakeCallSupervisorAssist= 2;
    public static final int MakeCallPriority        = 3;
    public static final int MakeCallDirectPriority  = 4;

    /**
     * Values for mergeType in MergeCalls. Both go out with the second call under
     * AttributeTransferConnID.
     */
    public static final int MergeForTransfer    = 0;
    public static final int MergeForConference  = 1;

    /**
     * Work mode codes for AgentLogin, AgentSetReady and AgentSetNotReady, sent as
     * AttributeAgentWorkMode. AgentLegalGuard and AgentAutoIn both equal 2, so a received 2 does
     * not show which of the two names was used.
     */
    public static final int AgentWorkModeUnknown = 0;
    public static final int AgentManualIn        = 1;
    public static final int AgentAutoIn          = 2;
    public static final int AgentLegalGuard      = 2;
    public static final int AgentAfterCallWork   = 3;
    public static final int AgentAuxWork         = 4;
    public static final int AgentNoCallDisconnect = 5;
    public static final int AgentWalkAway        = 6;
    public static final int AgentReturnBack      = 7;

    /**
     * Route types for RouteCall. RouteTypeIDMAX (15) is one past the last type and bounds the
     * array lookup in getRouteTypeNames, so a new type needs both this bound and the name array
     * extended.
     */
    public static final int RouteTypeUnknown         = 0;
    public static final int RouteTypeDefault         = 1;
    public static final int RouteTypeLabel           = 2;
    public static final int RouteTypeOverwriteDNIS   = 3;
    public static final int RouteTypeDDD             = 4;
    public static final int RouteTypeIDDD            = 5;
    public static final int RouteTypeDirect          = 6;
    public static final int RouteTypeReject          = 7;
    public static final int RouteTypeAnnouncement    = 8;
    public static final int RouteTypePostFeature     = 9;
    public static final int RouteTypeDirectAgent     = 10;
    public static final int RouteTypePriority        = 11;
    public static final int RouteTypeDirectPriority  = 12;
    public static final int RouteTypeAgentID         = 13;
	public static final int RouteTypeCallDisconnect  = 14;
	public static final int RouteTypeIDMAX   = 15;


    /**
     * Address status values, contiguous from 0 to 10.
     */
    public static final int AddressStatusIdle                     = 0;
    public static final int AddressStatusOrigination               = 1;
    public static final int AddressStatusDialing                   = 2;
    public static final int AddressStatusTalking                   = 3;
    public static final int AddressStatusRinging                   = 4;
    public static final int AddressStatusHeld                      = 5;
    public static final int AddressStatusTreatment                 = 6;
    public static final int AddressStatusLockedOut                 = 7;
    public static final int AddressStatusMaintenance               = 8;
    public static final int AddressStatusAvailable                 = 9;
    public static final int AddressStatusVacant                   = 10;

    public static final int MsgWaitingActivated                   = 0;
    public static final int MsgWaitingDeactivated                 = 1;
    public static final int ExecMsgWaitingActivated               = 2;
    public static final int ExecMsgWaitingDeactivated             = 3;
    public static final int MsgWaitingNotAllowed                  = 4;

    /**
     * Forward modes sent as AttributeForwardMode by CallSetForward and CallCancelForward.
     */
    public static final int ForwardModeNone                       = 0;
    public static final int ForwardModeUnconditional              = 1;
    public static final int ForwardModeOnBusy                     = 2;
    public static final int ForwardModeOnNoAnswer                 = 3;
    public static final int ForwardModeOnBusyAndNoAnswer          = 4;
    public static final int ForwardModeSendAllCalls               = 5;

    /**
     * Association status values, 0 to 3.
     */
    public static final int AssociatedToThisSession               = 0;
    public static final int AssociatedToAnotherSession            = 1;
    public static final int NotAssociated                         = 2;
    public static final int AssociationNotAllowed                 = 3;

    /**
     * Values for addrInfoType in QueryAddress, sent as AttributeAddressInfoType. EventToMsg uses
     * the same key for an event's InfoType.
     */
    public static final int AddressInfoAddressStatus               = 0;
    public static final int AddressInfoMessageWaitingStatus        = 1;
    public static final int AddressInfoAssociationStatus           = 2;
    public static final int AddressInfoCallForwardingStatus        = 3;
    public static final int AddressInfoAgentStatus                 = 4;
    public static final int AddressInfoNumberOfAgentsInQueue       = 5;
    public static final int AddressInfoNumberOfAvailableAgentsInQueue = 6;
    public static final int AddressInfoNumberOfCallsInQueue        = 7;
    public static final int AddressInfoAddressType                 = 8;
    public static final int AddressInfoCallsQuery                  = 9;
    public static final int AddressInfoSendAllCallsStatus          = 10;
    public static final int AddressInfoQueueLoginAudit             = 11;
    public static final int AddressInfoNumberOfIdleClassifiers     = 12;
    public static final int AddressInfoNumberOfClassifiersInUse    = 13;
    public static final int AddressInfoNumberOfIdleTrunks          = 14;
    public static final int AddressInfoNumberOfTrunksInUse         = 15;
	public static final int AddressInfoDatabaseValue               = 16;
	public static final int AddressInfoDNStatus                    = 17;
	public static final int AddressInfoQueueStatus                 = 18;

    /**
     * Values for callInfoType in QueryCall, sent as AttributeCallInfoType.
     */
    public static final int CallInfoPartiesQuery                   = 0;
    public static final int CallInfoStatusQuery                    = 1;

    public static final int ServerRolePrimary                      = 0;
    public static final int ServerRoleBackup                       = 1;

    public static final int AgentTypeAgent                         = 0;
    public static final int AgentTypeSupervisor                    = 1;

    public static final int Uninterruptable                        = 1;
    public static final int Interruptable                          = 2;

    public static final int Clear                                  = 1;
    public static final int NotClear                               = 2;

    /**
     * Operation codes for setOperation in SetCallAttributes, sent as AttributeSetOperation.
     */
    public static final int CreateCallInfo                         = 0;
    public static final int SetCallInfo                            = 1;
    public static final int DeleteCallInfo                         = 2;
    public static final int AddParty                               = 3;
    public static final int DeleteParty                            = 4;
	public static final int CallInfoUpdate                         = 5;

    /**
     * Treatment types for ApplyTreatment. TreatmentIDMAX (19) is the exclusive bound used by
     * getTreatmentTypeNames, so 0 to 18 are looked up by name.
     */
    public static final int TreatmentUnknown                       = 0;
    public static final int TreatmentIVR                           = 1;
    public static final int TreatmentMusic                         = 2;
    public static final int TreatmentRingBack                      = 3;
    public static final int TreatmentSilence                       = 4;
    public static final int TreatmentBusy                          = 5;
    public static final int TreatmentCollectDigits                 = 6;
    public static final int TreatmentPlayAnnouncement              = 7;
    public static final int TreatmentPlayAnnouncementAndDigits     = 8;
    public static final int TreatmentVerifyDigits                  = 9;
    public static final int TreatmentRecordUserAnnouncement       = 10;
    public static final int TreatmentDeleteUserAnnouncement       = 11;
    public static final int TreatmentCancelCall                   = 12;
    public static final int TreatmentPlayApplication              = 13;
    public static final int TreatmentSetDefaultRoute              = 14;
    public static final int TreatmentTextToSpeech                 = 15;
    public static final int TreatmentTextToSpeechAndDigits        = 16;
    public static final int TreatmentFastBusy                     = 17;
	public static final int TreatmentRAN                          = 18;
	public static final int TreatmentIDMAX                        = 19;

    /**
     * Shorter names that repeat the values of TreatmentUnknown through TreatmentVerifyDigits (0 to
     * 9). There are no such names for 10 and above.
     */
    public static final int UnknownTreatment                       = 0;
    public static final int IVRTreatment                           = 1;
    public static final int MusicTreatment                         = 2;
    public static final int RingBackTreatment                      = 3;
    public static final int SilenceTreatment                       = 4;
    public static final int BusyTreatment                          = 5;
    public static final int CollectDigits                          = 6;
    public static final int PlayAnnouncement                       = 7;
    public static final int PlayAnnouncementAndDigits              = 8;
    public static final int DigitsVerification                     = 9;

    /**
     * Values for routeType in GetAccessNumber and ReserveAgentAndGetAccessNumber. They are sent as
     * AttributeXRouteType, not AttributeRouteType, so they do not mix with the RouteType values
     * above.
     */
    public static final int XRouteTypeRoute                        = 0;
    public static final int XRouteTypeDirect                       = 1;
    public static final int XRouteTypeDirectWToken                 = 2;

    /**
     * Values for locationInfoType in QueryLocation. LocationInfoCancellMonitorAllLocations is
     * another name for 5, not a separate code.
     */
    public static final int LocationInfoAllLocations                    = 0;
    public static final int LocationInfoLocationData                    = 1;
    public static final int LocationInfoMonitorLocation                 = 2;
    public static final int LocationInfoCancelMonitorLocation           = 3;
    public static final int LocationInfoMonitorAllLocations             = 4;
    public static final int LocationInfoCancelMonitorAllLocations       = 5;
    public static final int LocationInfoCancellMonitorAllLocations      = LocationInfoCancelMonitorAllLocations;
    public static final int LocationInfoLocationMonitorCanceled         = 6;
    public static final int LocationInfoAllLocationsMonitorCanceled     = 7;


    /**
     * Media type codes. 0 to 11 are contiguous, and TMediaCustom0 starts a separate range at 100.
     */
    public static final int TMediaVoice         = 0;
    public static final int TMediaVoIP          = 1;
    public static final int TMediaEMail         = 2;
    public static final int TMediaVMail         = 3;
    public static final int TMediaSMail         = 4;
    public static final int TMediaChat          = 5;
    public static final int TMediaVideo         = 6;
    public static final int TMediaCobrowsing    = 7;
    public static final int TMediaWhiteboard    = 8;
    public static final int TMediaAppSharing    = 9;
    public static final int TMediaWebForm       = 10;
    public static final int TMediaWorkItem      = 11;
    public static final int TMediaCustom0       = 100;

    public static final int SwitchInfoDateTime      = 1;
    public static final int SwitchInfoClassifierStat = 2;

    /**
     * Two values for a monitoring type; MonitorNextCall sends its typ argument as
     * AttributeMonitorNextCallType.
     */
    public static final int MonitorOneCall =  0;
    public static final int MonitorAllCalls = 1;

    public static final int NetworkCallStateUnknown     = 0;
    public static final int NetworkCallStateConsulting  = 1;
    public static final int NetworkCallStateConsultHeld = 2;
    public static final int NetworkCallStateTransferred = 3;
	public static final int NetworkCallStateConferenced = 4;
	public static final int NetworkCallStateReconnected = 5;
	public static final int NetworkCallStateDisconnected= 6;
    public static final int NetworkCallStateNull        = 7;

    public static final int NetworkDestStateUnknown   = 0;
    public static final int NetworkDestStateRouting = 1;
    public static final int NetworkDestStateDelivering= 2;
    public static final int NetworkDestStateNoParty   = 3;
    public static final int NetworkDestStateOk        = 4;

    public static final int RoleNtwUnknown     = 0;
    public static final int RoleNtwCtrlParty   = 1;
    public static final int RoleNtwDestParty   = 2;

    /**
     * Cause codes, contiguous from 0 to 16.
     */
    public static final int TCauseEmpty           = 0;
    public static final int TCauseACD             = 1;
    public static final int TCauseBusy            = 2;
    public static final int TCauseNoAnswer        = 3;
    public static final int TCauseReject          = 4;
    public static final int TCauseRoute           = 5;
    public static final int TCauseCoverage        = 6;
    public static final int TCauseConverseOn      = 7;
    public static final int TCauseForward         = 8;
    public static final int TCauseRedirect        = 9;
    public static final int TCauseTransfer        = 10;
    public static final int TCause1stepTransfer   = 11;
    public static final int TCauseConference      = 12;
    public static final int TCauseAMdetected      = 13;
    public static final int TCauseFaxDetected     = 14;
    public static final int TCauseSITdetected     = 15;
    public static final int TCausePathOptimization = 16;

    /**
     * Reliability codes, 0 to 3.
     */
    public static final int TReliabilityOk        = 0;
    public static final int TReliabilityInPast    = 1;
    public static final int TReliabilityUncertain = 2;
    public static final int TReliabilityExternal  = 3;

    /**
     * Single-bit flags. RegModeNoPartyEvents is 0x10 and RegModeNoCallEvents is 0x20, so the list
     * order does not follow the bit order.
     */
    public static final int RegModeDefault         = 0x1;
    public static final int RegModeMonitor         = 0x2;
    public static final int RegModeControl         = 0x4;
    public static final int RegModeNoSync          = 0x8;
    public static final int RegModeNoCallEvents    = 0x20;
    public static final int RegModeNoPartyEvents   = 0x10;


    /**
     * Socket for the single-link path. SendMsgInternal writes to it, OpenServerInternal replaces
     * it on each open, and TCloseServer closes it and sets it back to null.
     */
    protected CLSocket serverSocket = null;
    /**
     * Listen thread from the last open that had a handler. TCloseServer raises its stopper flag
     * and drops this reference, while lthread keeps pointing at the same thread.
     */
    protected TServerListenThreadExt listenThread = null;
    /**
     * The same listen thread as a Thread; it is set just before start and read by getListenThread,
     * and TCloseServer does not clear it.
     */
    protected Thread  lthread = null;
    /**
     * Caller's handler from the last open; it may be null when that open passed none. createEvent
     * and dispatch_function read it, and in HS mode dispatch_function hands it to the Cluster with
     * each event.
     */
    protected TServerDispatchHandler dispatch_handler = null;
    /**
     * Static, so one protocol object is shared by every TServer instance. Each open replaces it,
     * and OpenServerX first calls setConfig on whichever object the previous open left.
     */
    static Protocol proto = null;
    /**
     * Cluster made by the constructor and kept for the life of this object. In HS mode it takes
     * over sending, closing, reconfiguring and dispatching, and its sessionID goes into every
     * register-client message in both modes.
     */
    Cluster ha;

    /**
     * Creates an ADDP instance without keeping it, so only what its construction does remains.
     * proto is then null, and OpenServerX skips setConfig until some open has created a protocol.
     */
    static
    {
	new ADDP();
	proto = null;
    }

    /**
     * Creates only the Cluster. No socket opens until OpenServerEx or OpenServerX runs, and
     * referenceID keeps its starting value of 1.
     */
    public TServer()
    {

	ha = new Cluster(this);
    }



    /**
     * Returns the current value and then advances it, so the first request after construction gets
     * 1 and the next gets 2. It locks this object, like getReferenceID and setReferenceID, so the
     * read and increment happen as one step.
     */
    public synchronized int getNextReferenceID()
    {
        return referenceID++;
    }

    /**
     * Returns lthread. It is null until an open with a handler has run, and after TCloseServer it
     * can still return the stopped thread.
     */
    public Thread getListenThread()
    {
	return lthread;
    }

    /**
     * Opens without extra protocol parameters: proto_param is null, so Protocol.createFromXKVList
     * gets null and, in HS mode, ServerInfo keeps no parameter list.
     */
    public void	OpenServerEx(String name, int port, TServerDispatchHandler dispatch_handler,
			     String appl_name, String appl_passwd, int open_mode)
	throws TServerEx
    {
	OpenServerInternal(name, port, dispatch_handler, appl_name, appl_passwd, null, open_mode);
    }



    /**
     * Opens the link in a fixed order: check the mode, build the protocol, open the socket, start
     * the listen thread (registered with the Cluster in HS mode), dispatch a local
     * EventServerConnected, then send the register-client request. The handler and protocol are
     * stored before the socket opens, so they stay replaced even when the open fails.
     */
    public void OpenServerInternal(String name, int port, TServerDispatchHandler dispatch_handler,
			  String appl_name, String appl_passwd, XKVList proto_param, int open_mode)
	throws TServerEx
    {
	// The range check runs first, so a value such as 5 fails with code 2 before the sync check.
	if(open_mode < OpenMode_Sync || open_mode > OpenMode_LAST)
	{
	    throw new TServerEx(2,
				"Incorrect open_mode");
	}

	if(open_mode == OpenMode_Sync)
	{
	    throw new TServerEx(1,
				"OpenMode_Sync not supported now");
	}

	this.dispatch_handler = dispatch_handler;
	// The protocol is built from the full proto_param, host and port keys included; only the
	// ServerInfo copy below has those keys removed.
	proto = Protocol.createFromXKVList(proto_param);
	// Kept so the catch block can tell whether this call already replaced serverSocket. If the
	// CLSocket constructor throws, the field still equals this value and nothing is closed; any
	// later failure leaves a new socket, which the catch block closes.
	CLSocket previousSocket = serverSocket;
	try
	{
	    serverSocket = new CLSocket(name, port);
	    // With no handler no listen thread is made, so nothing reads from the socket and no
	    // connected event is dispatched, but the register-client request below is still sent.
	    if(dispatch_handler != null)
	    {
		listenThread = new TServerListenThreadExt(serverSocket, this);

		// The listen thread gets the same protocol object just stored in the static proto field.
		listenThread.setProtocol(proto);

		// In HS mode a ServerInfo records this link's host, port, application name, password and
		// parameters, and is attached to the listen thread through its si field before the thread
		// is registered with the Cluster.
		if(TLib.isHS())
		{
		    ServerInfo si = listenThread.si = new ServerInfo(ha, serverSocket);
		    si.appl_name = appl_name;
		    si.appl_passwd = appl_passwd;
		    si.setHost(name);
		    si.setPort(port);
		    si.proto_param = proto_param;
		    // The list is duplicated before host, hostname and port are deleted, so the caller's
		    // list keeps its keys. If dup or a delete throws, ServerInfo keeps the caller's own
		    // list instead, with those keys still in it.
		    if(proto_param != null)
		    {
			try
			{
			    si.proto_param = (XKVList)(proto_param.dup());
			    si.proto_param.deletePair(CONN_CFG_HOST_ALT);
			    si.proto_param.deletePair(CONN_CFG_HOST_KEY);
			    si.proto_param.deletePair(CONN_CFG_PORT_KEY);
			}
			catch(Exception e)
			{
			    si.proto_param = proto_param;
			}
		    }
		    si.status = 100;

		    // Registration with the Cluster and setCluster both happen before start, so the thread
		    // is known to the Cluster before it runs.
		    ha.registerServer(listenThread);
		    listenThread.setCluster(ha);
		    // A handler that can also build events becomes the Cluster's event factory; otherwise
		    // eventFactory is not assigned here.
		    if(dispatch_handler instanceof EventFactoryIF)
		    {
			ha.eventFactory = (EventFactoryIF)dispatch_handler;
		    }
		}

		// lthread is set before start, so getListenThread already returns the thread once it is
		// running.
		lthread = listenThread;
		listenThread.start();
	    }

	    // This connected event is made by the listen thread's factory and dispatched through
	    // dispatch_function_safe on the calling thread. It is not received from the server, and it
	    // arrives before the register-client request is sent.
	    if(dispatch_handler != null)
	    {
		TEvent e = this.listenThread.createEvent();
		e.Event = EventServerConnected;
		listenThread.dispatch_function_safe(e);
	    }

	    // Built directly rather than through SendMsg, so it carries no reference ID, no reasons or
	    // extensions lists, and even in HS mode it is written to this socket rather than passed to
	    // the Cluster.
	    PackedMsgLib msg = new PackedMsg(RequestRegisterClient);
	    msg.AddStringAttrib(AttributeProtocolVersion, T_PROTOCOL_VERSION);
	    msg.AddStringAttrib(AttributeApplicationName, appl_name);
	    // The password attribute is left out when null; the application name is always added.
	    if(appl_passwd != null)
	    {
		msg.AddStringAttrib(AttributeApplicationPassword, appl_passwd);
	    }
	    // Carries the Cluster's session ID even outside HS mode, since ha exists from construction
	    // on.
	    msg.AddIntAttrib(AttributeSessionID, ha.sessionID);


	    msg.SendToSocket(serverSocket);
	}
	catch(Exception e)
	{
	    // Every failure in the block, including the listener setup and the sending of the register
	    // request, is reported as code 3 with the "Cannot open socket" text. A link that this call
	    // opened is closed again first, with its listen thread.
	    if(serverSocket != previousSocket)
		try { TCloseServer(); } catch(TServerEx ex) {}
	    throw new TServerEx(3,
			   "Cannot open socket: "+e.getMessage());
	}
    }

    /**
     * Opens from one configuration list. The host comes from host or, failing that, hostname, and
     * the port from port; missing keys give an empty host and port -1, which go to CLSocket as
     * they are. For example a list holding hostname and port 3000, but no host key, opens that
     * hostname on port 3000.
     */
    public void	OpenServerX(XKVList config, TServerDispatchHandler dispatch_handler,
			    String appl_name, String appl_passwd, int openMode)
	throws TServerEx
    {
	// This configures the protocol left by the previous open, which OpenServerInternal then
	// replaces with a new one built from the same config. On the first open proto is null and the
	// call is skipped.
	if(proto != null)
	{
	    proto.setConfig(config);
	}

	// The whole config, connection keys included, is passed on as proto_param.
	OpenServerInternal(cfgGetHost(config), cfgGetPort(config), dispatch_handler,
			   appl_name, appl_passwd, config, openMode);

    }

    /**
     * In HS mode the whole close goes to the Cluster and the local fields are left as they are.
     * Otherwise a call before any open, or a second call after a close, finds serverSocket null
     * and returns without error.
     */
    public void TCloseServer()
	throws TServerEx
    {
	if(TLib.isHS())
	{
	    ha.TCloseServer();
	    return;
	}

	if(serverSocket == null)
	    return;

	try
	{
	    if(listenThread != null)
	    {
		// The thread is told to stop through its stopper flag; this method does not wait for it to
		// end.
		listenThread.stopper = true;
	    }
	    listenThread = null;

	    // If close throws, serverSocket keeps the old socket while listenThread is already null,
	    // and the failure comes back as code 3.
	    serverSocket.close();
	    serverSocket = null;
	}
	catch(Exception e)
	{
	    throw new TServerEx(3,
			   "Cannot close socket: "+e.getMessage());
	}
    }


    /**
     * Applies new protocol settings to the live links: in HS mode to every member through ha,
     * otherwise to this link's listen thread.
     */
    public void TProtocolReconfig(XKVList x_param)
	throws TServerEx
    {
	// Outside HS mode with no listen thread, such as after a close or an open without a handler,
	// nothing happens and no error is raised. The new protocol goes only to the listen thread; the
	// static proto field keeps the one built at the last open.
	try
	{
	    if(TLib.isHS())
		ha.TProtocolReconfig(x_param);
	    else if(listenThread != null)
	    {
		listenThread.setProtocol(Protocol.createFromXKVList(x_param));
		listenThread.reconfig();
	    }
	}
	catch(Exception e)
	{
	    throw new TServerEx(3,
			   "Cannot reconfigure: "+e.getMessage());
	}
    }


    /**
     * The mask goes out with neither reasons nor extensions; the return value is the reference ID
     * stamped by SendMsg.
     */
    public int SetInputMask(TEventMask mask)
	throws TServerEx
    {
	PackedMsg msg = new PackedMsg(RequestSetInputMask);
	msg.AddTEventMaskAttrib(AttributeInputMask, mask);
	return SendMsg(msg, null, null);
    }

    /**
     * Starts a request of the given type and adds ThisDN only when DN is non-null. Callers that
     * pass null either add ThisDN afterwards or send no DN at all.
     */
    protected PackedMsg CreateMsg_DN(int type, String DN)
    {
	PackedMsg msg = new PackedMsg(type);
	if(DN != null)
	{
	    msg.AddStringAttrib(AttributeThisDN, DN);
	}
	return msg;
    }

    /**
     * Common send step for every request built by the methods below. It returns the reference ID
     * stamped into the message. In HS mode the ID is stamped here and the Cluster receives the two
     * lists unattached; on the single-link path SendMsgInternal stamps the ID and attaches the
     * lists.
     */
    protected int SendMsg(PackedMsg msg, TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {

	// Both branches take the ID from the same counter, so IDs stay unique across a switch between
	// modes.
	if(TLib.isHS())
	{
	    int referenceID = getNextReferenceID();
	    msg.AddIntAttrib(AttributeReferenceID, referenceID);

	    ha.SendMsg(msg, mainKVl, entKVl);
	    return referenceID;
	}

	return SendMsgInternal(msg, mainKVl, entKVl);
    }

        /**
         * Stamps the next reference ID, packs mainKVl as AttributeReason and entKVl as
         * AttributeExtensions, then writes the message to serverSocket. Any exception from the
         * write comes back as a TServerEx with code 3.
         */
        protected int SendMsgInternal(PackedMsg msg, TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	// The ID is taken before the write, so a failed send still uses one up and the next request
	// skips that number.
	int referenceID = getNextReferenceID();
	msg.AddIntAttrib(AttributeReferenceID, referenceID);
	msg.AddKVListAttrib(AttributeReason, mainKVl);
	msg.AddKVListAttrib(AttributeExtensions, entKVl);


	try
	{

	    msg.SendToSocket(serverSocket);
	}
	catch(Exception e)
	{
	    throw new TServerEx(3,
			   "Cannot send: "+e.getMessage());
	}

	return referenceID;
    }

    /**
     * Packs the DN with the register mode, control mode and address type (RegisterMode_*,
     * CtrlMode_* and AddressType* values). No reasons list is sent, only extensions.
     */
    public int RegisterAddress(String DN, int mode, int controlMode, int addrType,
				 TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestRegisterAddress, DN);

	msg.AddIntAttrib(AttributeRegisterMode, mode);
	msg.AddIntAttrib(AttributeControlMode, controlMode);
	msg.AddIntAttrib(AttributeAddressType, addrType);

	return SendMsg(msg, null, entKVl);
    }

    /**
     * Only the control mode travels with the DN; no register mode or address type is sent.
     */
    public int UnregisterAddress(String DN, int controlMode, TKVList entKVl)
		throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestUnregisterAddress, DN);

	msg.AddIntAttrib(AttributeControlMode, controlMode);

	return SendMsg(msg, null, entKVl);
    }
    /**
     * The calling DN goes in ThisDN and the called number in OtherDN. makeCallType and userData
     * are always packed, and mainKVl and entKVl become the reasons and extensions lists in
     * SendMsg.
     */
    public int MakeCall(String callingDN, String calledDN, String location,
			int makeCallType, TKVList userData,
			TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestMakeCall, callingDN);

	msg.AddStringAttrib(AttributeOtherDN, calledDN);
	// Location is added only when given, the same rule the transfer and conference requests
	// follow.
	if(location != null)
	{
           msg.AddStringAttrib(AttributeLocation, location);
	}

	msg.AddIntAttrib(AttributeMakeCallType, makeCallType);

	msg.AddKVListAttrib(AttributeUserData, userData);

	return SendMsg(msg, mainKVl, entKVl);
    }

    /**
     * dnis goes in OtherDN and connid_timeout is sent as AttributeTimeout.
     */
    public int MakePredictiveCall(String thisDN, String dnis, int connid_timeout,
				  TKVList userData,
				  TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestMakePredictiveCall, thisDN);

	msg.AddStringAttrib(AttributeOtherDN, dnis);
	msg.AddIntAttrib(AttributeTimeout, connid_timeout);
	msg.AddKVListAttrib(AttributeUserData, userData);

	return SendMsg(msg, mainKVl, entKVl);
    }


    /**
     * Names the call by DN plus connection ID, the layout most single-call requests below share.
     */
    public int AnswerCall(String thisDN, TConnectionID connID,
			      TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestAnswerCall, thisDN);
	msg.AddConnID(AttributeConnID, connID);

	return SendMsg(msg, mainKVl, entKVl);
    }

    /**
     * otherDN goes in OtherDN alongside the call's connection ID.
     */
    public int RedirectCall(String thisDN, String otherDN, TConnectionID connID,
			      TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestRedirectCall, thisDN);
	msg.AddStringAttrib(AttributeOtherDN, otherDN);
	msg.AddConnID(AttributeConnID, connID);

	return SendMsg(msg, mainKVl, entKVl);
    }


    public int ReleaseCall(String thisDN, TConnectionID connID,
			      TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestReleaseCall, thisDN);
	msg.AddConnID(AttributeConnID, connID);

	return SendMsg(msg, mainKVl, entKVl);
    }

    /**
     * Packs exactly what ReleaseCall packs; only the request code differs.
     */
    public int ClearCall(String thisDN, TConnectionID connID,
			      TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestClearCall, thisDN);
	msg.AddConnID(AttributeConnID, connID);

	return SendMsg(msg, mainKVl, entKVl);
    }


    public int HoldCall(String thisDN, TConnectionID connID,
			TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestHoldCall, thisDN);
	msg.AddConnID(AttributeConnID, connID);

	return SendMsg(msg, mainKVl, entKVl);
    }

	public int RetrieveCall(String thisDN, TConnectionID connID,
			    TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
        PackedMsg msg = CreateMsg_DN(RequestRetrieveCall, thisDN);
	msg.AddConnID(AttributeConnID, connID);

	return SendMsg(msg, mainKVl, entKVl);
    }

	/**
	 * primaryCall goes in AttributePreviousConnID and secondaryCall in AttributeConnID.
	 */
	public int AlternateCall(String thisDN, TConnectionID primaryCall, TConnectionID secondaryCall,
			     TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
    PackedMsg msg = CreateMsg_DN(RequestAlternateCall, thisDN);
	msg.AddConnID(AttributePreviousConnID, primaryCall);
	msg.AddConnID(AttributeConnID, secondaryCall);

	return SendMsg(msg, mainKVl, entKVl);
    }


    /**
     * Same layout as AlternateCall: primaryCall under AttributePreviousConnID, secondaryCall under
     * AttributeConnID.
     */
    public int ReconnectCall(String thisDN, TConnectionID primaryCall, TConnectionID secondaryCall,
			     TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
        PackedMsg msg = CreateMsg_DN(RequestReconnectCall, thisDN);
	msg.AddConnID(AttributePreviousConnID, primaryCall);
	msg.AddConnID(AttributeConnID, secondaryCall);

	return SendMsg(msg, mainKVl, entKVl);
    }



    /**
     * InitiateTransfer, MuteTransfer, SingleStepTransfer, InitiateConference and
     * SingleStepConference share one layout: connection ID, OtherDN, optional location and user
     * data. Only the request code differs.
     */
    public int InitiateTransfer(String thisDN,
				TConnectionID connID,
				String otherDN, String location,
				TKVList userData,
				TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestInitiateTransfer, thisDN);

        msg.AddConnID(AttributeConnID, connID);
	msg.AddStringAttrib(AttributeOtherDN, otherDN);
	if(location != null)
	{
	    msg.AddStringAttrib(AttributeLocation, location);
	}
	msg.AddKVListAttrib(AttributeUserData, userData);

	return SendMsg(msg, mainKVl, entKVl);
    }

    public int MuteTransfer(String thisDN,
			    TConnectionID connID,
			    String otherDN, String location,
			    TKVList userData,
			    TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestMuteTransfer, thisDN);

	msg.AddConnID(AttributeConnID, connID);
	msg.AddStringAttrib(AttributeOtherDN, otherDN);
	if(location != null)
	{
	    msg.AddStringAttrib(AttributeLocation, location);
	}
	msg.AddKVListAttrib(AttributeUserData, userData);
	return SendMsg(msg, mainKVl, entKVl);
    }

	public int SingleStepTransfer(String thisDN,
				  TConnectionID connID,
				  String otherDN, String location,
			      TKVList userData,
				  TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
        PackedMsg msg = CreateMsg_DN(RequestSingleStepTransfer, thisDN);

        msg.AddConnID(AttributeConnID, connID);
	msg.AddStringAttrib(AttributeOtherDN, otherDN);
	if(location != null)
	{
	    msg.AddStringAttrib(AttributeLocation, location);
	}
	msg.AddKVListAttrib(AttributeUserData, userData);

	return SendMsg(msg, mainKVl, entKVl);
    }


    /**
     * primaryCall goes in AttributeConnID and secondaryCall in AttributeTransferConnID.
     * CompleteConference uses AttributeConferenceConnID for the second call instead.
     */
    public int CompleteTransfer(String thisDN,
				TConnectionID primaryCall,
				TConnectionID secondaryCall,
				TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestCompleteTransfer, thisDN);

	msg.AddConnID(AttributeConnID, primaryCall);
	msg.AddConnID(AttributeTransferConnID, secondaryCall);

	return SendMsg(msg, mainKVl, entKVl);
    }


    public int InitiateConference(String thisDN, TConnectionID connID,
				  String otherDN, String location,
				  TKVList userData,
				  TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestInitiateConference, thisDN);

        msg.AddConnID(AttributeConnID, connID);
	msg.AddStringAttrib(AttributeOtherDN, otherDN);
	if(location != null)
	{
	    msg.AddStringAttrib(AttributeLocation, location);
	}
	msg.AddKVListAttrib(AttributeUserData, userData);

	return SendMsg(msg, mainKVl, entKVl);
    }
    public int SingleStepConference(String thisDN, TConnectionID connID,
				  String otherDN, String location,
				  TKVList userData,
				  TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestSingleStepConference, thisDN);

        msg.AddConnID(AttributeConnID, connID);
	msg.AddStringAttrib(AttributeOtherDN, otherDN);
	if(location != null)
	{
	    msg.AddStringAttrib(AttributeLocation, location);
	}
	msg.AddKVListAttrib(AttributeUserData, userData);

	return SendMsg(msg, mainKVl, entKVl);
    }




    /**
     * The second call goes under AttributeConferenceConnID, unlike CompleteTransfer and
     * MergeCalls, which use AttributeTransferConnID.
     */
    public int CompleteConference(String thisDN, TConnectionID primaryCall,
				TConnectionID secondaryCall,
				TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestCompleteConference, thisDN);

	msg.AddConnID(AttributeConnID, primaryCall);
	msg.AddConnID(AttributeConferenceConnID, secondaryCall);

	return SendMsg(msg, mainKVl, entKVl);
    }


    /**
     * Names only the connection; the overload below also sends OtherDN.
     */
    public int DeleteFromConference(String thisDN, TConnectionID connID,
				  TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestDeleteFromConference, thisDN);

	msg.AddConnID(AttributeConnID, connID);

	return SendMsg(msg, mainKVl, entKVl);
    }

    /**
     * Same request code as the overload above, with otherDN added as OtherDN.
     */
    public int DeleteFromConference(String thisDN, TConnectionID connID,
				    String otherDN,
				  TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestDeleteFromConference, thisDN);

	msg.AddConnID(AttributeConnID, connID);
	msg.AddStringAttrib(AttributeOtherDN, otherDN);

	return SendMsg(msg, mainKVl, entKVl);
    }



    /**
     * The second call goes under AttributeTransferConnID whichever merge type is chosen; mergeType
     * is always sent.
     */
    public int MergeCalls(String thisDN, TConnectionID primaryCall,
			  TConnectionID secondaryCall,
			  int mergeType,
			  TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestMergeCalls, thisDN);

	msg.AddConnID(AttributeConnID, primaryCall);
	msg.AddConnID(AttributeTransferConnID, secondaryCall);
	msg.AddIntAttrib(AttributeMergeType, mergeType);

	return SendMsg(msg, mainKVl, entKVl);
    }


    /**
     * Copies each set field of an event into msg. A field counts as unset when it is null, a
     * negative number, the zero char, or for the two time fields zero or less. For example an
     * event with ConnID set, CallID -1 and Time.seconds 0 adds AttributeConnID and no call ID or
     * time. A NullPointerException, such as from a null CallHistory or Time, becomes code 2; any
     * other failure becomes code 3.
     */
    void EventToMsg(PackedMsg msg, TEvent event)
	throws TServerEx
    {
	try
	{
	    // An event's own reference ID is copied only when it is 0 or more; SendMsg later adds the
	    // ID for the outgoing request as well.
	    if(event.ReferenceID >= 0)
		msg.AddIntAttrib(AttributeReferenceID, event.ReferenceID);
	    if(event.ConnID != null)
		msg.AddConnID(AttributeConnID, event.ConnID);
	    if(event.PreviousConnID != null)
		msg.AddConnID(AttributePreviousConnID, event.PreviousConnID);
	    if(event.CallID >= 0)
		msg.AddIntAttrib(AttributeCallID, event.CallID);
	    if(event.NodeID >= 0)
		msg.AddIntAttrib(AttributeNodeID, event.NodeID);
	    if(event.NetworkCallID >= 0)
		msg.AddIntAttrib(AttributeNetworkCallID, event.NetworkCallID);
	    if(event.NetworkNodeID >= 0)
		msg.AddIntAttrib(AttributeNetworkNodeID, event.NetworkNodeID);
	    if(event.CallType >= 0)
		msg.AddIntAttrib(AttributeCallType, event.CallType);
	    if(event.CallState >= 0)
		msg.AddIntAttrib(AttributeCallState, event.CallState);
	    if(event.AgentID != null)
		msg.AddStringAttrib(AttributeAgentID, event.AgentID);
	    if(event.ErrorCode >= 0)
		msg.AddIntAttrib(AttributeErrorCode, event.ErrorCode);
	    if(event.ErrorMessage != null)
		msg.AddStringAttrib(AttributeErrorMessage, event.ErrorMessage);
	    if(event.FileHandle >= 0)
		msg.AddIntAttrib(AttributeFileHandle, event.FileHandle);
	    if(event.CollectedDigits != null)
		msg.AddStringAttrib(AttributeCollectedDigits, event.CollectedDigits);
	    // The digit is packed through AddIntAttrib as its numeric char code, so the char '5' goes
	    // out as 53.
	    if(event.LastCollectedDigit != (char)0)
		msg.AddIntAttrib(AttributeLastDigit, event.LastCollectedDigit);
	    if(event.ThisDN != null)
		msg.AddStringAttrib(AttributeThisDN, event.ThisDN);
	    if(event.ThisQueue != null)
		msg.AddStringAttrib(AttributeThisQueue, event.ThisQueue);
	    if(event.ThisTrunk >= 0)
		msg.AddIntAttrib(AttributeThisTrunk, event.ThisTrunk);
	    if(event.OtherDN != null)
		msg.AddStringAttrib(AttributeOtherDN, event.OtherDN);
	    if(event.OtherQueue != null)
		msg.AddStringAttrib(AttributeOtherQueue, event.OtherQueue);
	    if(event.OtherTrunk >= 0)
		msg.AddIntAttrib(AttributeOtherTrunk, event.OtherTrunk);
	    if(event.ThirdPartyDN != null)
		msg.AddStringAttrib(AttributeThirdPartyDN, event.ThirdPartyDN);
	    if(event.ThirdPartyQueue != null)
		msg.AddStringAttrib(AttributeThirdPartyQueue, event.ThirdPartyQueue);
	    if(event.ThirdPartyTrunk >= 0)
		msg.AddIntAttrib(AttributeThirdPartyTrunk, event.ThirdPartyTrunk);
	    if(event.CLID != null)
		msg.AddStringAttrib(AttributeCLID, event.CLID);
	    if(event.DNIS != null)
		msg.AddStringAttrib(AttributeDNIS, event.DNIS);
	    if(event.ANI != null)
		msg.AddStringAttrib(AttributeANI, event.ANI);
	    if(event.CallingLineName != null)
		msg.AddStringAttrib(AttributeCallingLineName, event.CallingLineName);
	    if(event.InfoType >= 0)
		msg.AddIntAttrib(AttributeAddressInfoType, event.InfoType);
	    if(event.InfoStatus >= 0)
		msg.AddIntAttrib(AttributeAddressInfoStatus, event.InfoStatus);
	    // This reaches through CallHistory.FirstTransfer, and the lines below through
	    // LastTransfer, so those objects must be present even when the event has no transfer data.
	    if(event.CallHistory.FirstTransfer.HomeLocation != null)
		msg.AddStringAttrib(AttributeFirstTransferHomeLocation,
				    event.CallHistory.FirstTransfer.HomeLocation);
	    if(event.CallHistory.FirstTransfer.OrigDN != null)
		msg.AddStringAttrib(AttributeFirstTransferOrigDN, event.CallHistory.FirstTransfer.OrigDN);
	    if(event.CustomerID != null)
		msg.AddStringAttrib(AttributeCustomerID, event.CustomerID);
	    if(event.CallHistory.LastTransfer.HomeLocation != null)
		msg.AddStringAttrib(AttributeLastTransferHomeLocation, event.CallHistory.LastTransfer.HomeLocation);
	    if(event.CallHistory.LastTransfer.OrigDN != null)
		msg.AddStringAttrib(AttributeLastTransferOrigDN, event.CallHistory.LastTransfer.OrigDN);
	    if(event.UserData != null)
		msg.AddKVListAttrib(AttributeUserData, event.UserData);
	    if(event.Reasons != null)
		msg.AddKVListAttrib(AttributeReason, event.Reasons);
	    if(event.Extensions != null)
		msg.AddKVListAttrib(AttributeExtensions, event.Extensions);
		// Unlike the other numeric fields, the time parts are left out when zero, not only when
		// negative.
		if(event.Time.seconds > 0)
	    msg.AddIntAttrib(AttributeTimeinSecs, event.Time.seconds);
		if(event.Time.useconds > 0)
	    msg.AddIntAttrib(AttributeTimeinuSecs, event.Time.useconds);
		if(event.TreatmentType >= 0)
	    msg.AddIntAttrib(AttributeTreatmentType, event.TreatmentType);
		if(event.RouteType >= 0)
	    msg.AddIntAttrib(AttributeRouteType, event.RouteType);
	if(event.HomeLocation != null)
	    msg.AddStringAttrib(AttributeHomeLocation, event.HomeLocation);
		if(event.WorkMode >= 0)
	    msg.AddIntAttrib(AttributeAgentWorkMode, event.WorkMode);
		if(event.ThisDNRole >= 0)
	    msg.AddIntAttrib(AttributeThisDNRole, event.ThisDNRole);
		if(event.OtherDNRole >= 0)
	    msg.AddIntAttrib(AttributeOtherDNRole, event.OtherDNRole);
		if(event.ThirdPartyDNRole >= 0)
	    msg.AddIntAttrib(AttributeThirdPartyDNRole, event.ThirdPartyDNRole);
		if(event.ServerVersion != null)
	    msg.AddStringAttrib(AttributeServerVersion, event.ServerVersion);
		if(event.Capabilities != null)
	    msg.AddTEventMaskAttrib(AttributeServerCapabilityMask, event.Capabilities);
	if(event.AccessNumber != null)
	    msg.AddStringAttrib(AttributeAccessNumber, event.AccessNumber);
	if(event.XReferenceID >= 0)
	    msg.AddIntAttrib(AttributeXReferenceID, event.XReferenceID);
	if(event.XRouteType >= 0)
	    msg.AddIntAttrib(AttributeXRouteType, event.XRouteType);
	if(event.Timeout >= 0)
	    msg.AddIntAttrib(AttributeTimeout, event.Timeout);
	if(event.MediaType >= 0)
	    msg.AddIntAttrib(AttributeMediaType, event.MediaType); 
	if(event.LocationInfo >= 0)
	    msg.AddIntAttrib(AttributeLocationInfoType, event.LocationInfo); 
		if(event.TreatmentParameters != null)
	    msg.AddKVListAttrib(AttributeTreatmentParms, event.TreatmentParameters);
		if(event.Place != null)
	    msg.AddStringAttrib(AttributePlace, event.Place);
	if(event.MonitorNextCallType >= 0)
	    msg.AddIntAttrib(AttributeMonitorNextCallType, event.MonitorNextCallType);
	}
	catch(NullPointerException e1)
	{
	    // Reported as code 2, the same code OpenServerInternal uses for a bad open_mode.
	    throw new TServerEx(2,
			   "Cannot pack message - null args :"+e1.getMessage());
	}
	catch(Exception e)
	{
	    throw new TServerEx(3,
			   "Cannot pack message: "+e.getMessage());
	}
    }


    /**
     * Built with no DN; only the extensions list goes with it, and UnregisterAll below has the
     * same shape.
     */
    public int       RegisterAll(TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestRegisterAll, null);

	return SendMsg(msg,null, entKVl);
    }


    public int UnregisterAll(TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestUnregisterAll, null);

	return SendMsg(msg,null, entKVl);
    }


    /**
     * CreateMsg_DN gets null here, and ThisDN is added afterwards without a null check, together
     * with OtherDN and the connection ID. ListenReconnect below follows the same layout.
     */
    public int ListenDisconnect(String thisDN, String otherDN, TConnectionID primaryCall,
				 TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestListenDisconnect, null);

	msg.AddStringAttrib(AttributeThisDN, thisDN);
	msg.AddStringAttrib(AttributeOtherDN, otherDN);
	msg.AddConnID(AttributeConnID, primaryCall);

	return SendMsg(msg, mainKVl, entKVl);

    }

    public int ListenReconnect(String thisDN, String otherDN, TConnectionID secondaryCall,
			    TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestListenReconnect, null);

	msg.AddStringAttrib(AttributeThisDN, thisDN);
	msg.AddStringAttrib(AttributeOtherDN, otherDN);
	msg.AddConnID(AttributeConnID, secondaryCall);

	return SendMsg(msg, mainKVl, entKVl);
    }


    /**
     * The third int argument is not placed in the message. Queue and password are added only when
     * non-null, while agentID and workMode are always sent.
     */
    public int AgentLogin(String thisQueue, String thisDN, int unused,
			  String agentID, String pass, int workMode,
			  TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestAgentLogin, thisDN);

	msg.AddStringAttribIfNotNull(AttributeThisQueue, thisQueue);
	msg.AddStringAttrib(AttributeAgentID, agentID);
	msg.AddStringAttribIfNotNull(AttributePassword, pass);
	msg.AddIntAttrib(AttributeAgentWorkMode, workMode);

	return SendMsg(msg, mainKVl, entKVl);
    }

    /**
     * Only the DN and, when given, the queue are sent.
     */
    public int AgentLogout(String thisQueue, String thisDN,
			   TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestAgentLogout, thisDN);

	msg.AddStringAttribIfNotNull(AttributeThisQueue, thisQueue);

	return SendMsg(msg, mainKVl, entKVl);
    }

    /**
     * AgentSetReady and AgentSetNotReady pack the same fields, optional queue plus work mode, and
     * differ only in request code.
     */
    public int AgentSetReady(String thisQueue, String thisDN, int workMode,
			     TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestAgentReady, thisDN);

	msg.AddStringAttribIfNotNull(AttributeThisQueue, thisQueue);
	msg.AddIntAttrib(AttributeAgentWorkMode, workMode);

	return SendMsg(msg, mainKVl, entKVl);
    }

    public int AgentSetNotReady(String thisQueue, String thisDN, int workMode,
				TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestAgentNotReady, thisDN);

	msg.AddStringAttribIfNotNull(AttributeThisQueue, thisQueue);
	msg.AddIntAttrib(AttributeAgentWorkMode, workMode);

	return SendMsg(msg, mainKVl, entKVl);
    }

    /**
     * Carries only the DN and the optional lists; SetDNDOff and the two message-waiting requests
     * below have the same shape.
     */
    public int SetDNDOn(String thisDN,
			TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestSetDNDOn, thisDN);

	return SendMsg(msg, mainKVl, entKVl);
    }

    public int SetDNDOff(String thisDN,
			 TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestSetDNDOff, thisDN);

	return SendMsg(msg, mainKVl, entKVl);
    }


    /**
     * mode takes the ForwardMode* values, and otherDN is always added as OtherDN.
     */
    public int CallSetForward(String thisDN, String otherDN, int mode,
			      TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestCallForwardSet, thisDN);

	msg.AddStringAttrib(AttributeOtherDN, otherDN);
	msg.AddIntAttrib(AttributeForwardMode, mode);

	return SendMsg(msg, mainKVl, entKVl);
    }

    /**
     * Sends a mode but no target DN.
     */
    public int CallCancelForward(String thisDN, int mode,
			      TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestCallForwardCancel, thisDN);

	msg.AddIntAttrib(AttributeForwardMode, mode);

	return SendMsg(msg, mainKVl, entKVl);
    }

    public int SetMessageWaitingOn(String thisDN,
				      TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestSetMessageWaitingOn, thisDN);

	return SendMsg(msg, mainKVl, entKVl);
    }

    public int SetMessageWaitingOff(String thisDN,
				  TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestSetMessageWaitingOff, thisDN);

	return SendMsg(msg, mainKVl, entKVl);
    }


    /**
     * communicationDN is packed under AttributeDNIS, not AttributeCommunicationDN, and only when
     * non-null. Location is optional as well, while the connection ID, OtherDN and route type are
     * always sent.
     */
    public int RouteCall(String thisDN, TConnectionID connID,
			  String otherDN, String location,
			 int routeType, String communicationDN,
			 TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestRouteCall, thisDN);

	msg.AddConnID(AttributeConnID, connID);
	msg.AddStringAttrib(AttributeOtherDN, otherDN);
	msg.AddStringAttribIfNotNull(AttributeLocation, location);
	if(communicationDN != null)
	{
	    msg.AddStringAttrib(AttributeDNIS, communicationDN);
	}
	msg.AddIntAttrib(AttributeRouteType, routeType);

	return SendMsg(msg, mainKVl, entKVl);
    }


    /**
     * path goes in AttributeMusicPath. The silence and ring-back requests below send only the DN
     * and connection ID.
     */
    public int GiveMusicTreatment(String thisDN, TConnectionID connID,
				       String path,
				       TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestGiveMusicTreatment, thisDN);

	msg.AddConnID(AttributeConnID, connID);
	msg.AddStringAttrib(AttributeMusicPath, path);

	return SendMsg(msg, mainKVl, entKVl);
    }

    public int GiveSilenceTreatment(String thisDN, TConnectionID connID,
				  TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestGiveSilenceTreatment, thisDN);

	msg.AddConnID(AttributeConnID, connID);

	return SendMsg(msg, mainKVl, entKVl);
    }

    public int GiveRingBackTreatment(String thisDN, TConnectionID connID,
				  TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestGiveRingBackTreatment, thisDN);

	msg.AddConnID(AttributeConnID, connID);

	return SendMsg(msg, mainKVl, entKVl);
    }


    /**
     * The mailbox DN goes in ThisDN without a null check, and user and password are always added.
     * The other mailbox and voice-file requests below also add ThisDN after CreateMsg_DN(null).
     */
    public int LoginMailBox(String mailBoxDN, String user, String pass,
			    TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestLoginMailBox, null);

         msg.AddStringAttrib(AttributeThisDN, mailBoxDN);
         msg.AddStringAttrib(AttributeUserID, user);
         msg.AddStringAttrib(AttributePassword, pass);

	return SendMsg(msg, mainKVl, entKVl);
    }

    public int LogoutMailBox(String mailBoxDN,
		 TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestLogoutMailBox, null);

	msg.AddStringAttrib(AttributeThisDN, mailBoxDN);

	return SendMsg(msg, mainKVl, entKVl);
    }


    /**
     * fileName goes in AttributeVoiceFileName alongside the mailbox DN.
     */
    public int OpenVoiceFile(String mailBoxDN, String fileName,
			     TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestOpenVoiceFile, null);

         msg.AddStringAttrib(AttributeThisDN, mailBoxDN);
         msg.AddStringAttrib(AttributeVoiceFileName, fileName);

	return SendMsg(msg, mainKVl, entKVl);
    }


    /**
     * fileHandle is sent as AttributeFileHandle, the same key EventToMsg fills from an event's
     * FileHandle.
     */
    public int CloseVoiceFile(String mailBoxDN, int fileHandle,
			      TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestCloseVoiceFile, null);

         msg.AddStringAttrib(AttributeThisDN, mailBoxDN);
         msg.AddIntAttrib(AttributeFileHandle, fileHandle);

	return SendMsg(msg, mainKVl, entKVl);
    }

    /**
     * iFlag and cFlag go in AttributeVoiceIFlag and AttributeVoiceCFlag; CollectDigits reuses
     * AttributeVoiceCFlag for its own cFlag.
     */
    public int PlayVoice(String thisDN, TConnectionID connID,
			 int fileHandle, String voiceSegment,
			 int iFlag, int cFlag,
			 TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestPlayVoiceFile, null);

         msg.AddConnID(AttributeConnID, connID);
         msg.AddStringAttrib(AttributeThisDN, thisDN);
         msg.AddIntAttrib(AttributeFileHandle, fileHandle);
         msg.AddStringAttrib(AttributeVoiceSegment, voiceSegment);
         msg.AddIntAttrib(AttributeVoiceIFlag, iFlag);
         msg.AddIntAttrib(AttributeVoiceCFlag, cFlag);

	return SendMsg(msg, mainKVl, entKVl);
    }

    /**
     * timeout is sent as AttributeTimeout, the same key MakePredictiveCall uses for connid_timeout
     * and ReserveAgent for its timeout.
     */
    public int CollectDigits(String thisDN, TConnectionID connID,
			     int numberOfDigits,
			     String terminateDigits, int cFlag, int timeout,
			     TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestCollectDigits, null);

         msg.AddConnID(AttributeConnID, connID);
         msg.AddStringAttrib(AttributeThisDN, thisDN);
         msg.AddIntAttrib(AttributeNumberOfDigits, numberOfDigits);
         msg.AddStringAttrib(AttributeTerminateDigits, terminateDigits);
         msg.AddIntAttrib(AttributeVoiceCFlag, cFlag);
         msg.AddIntAttrib(AttributeTimeout, timeout);

	return SendMsg(msg, mainKVl, entKVl);
    }

    /**
     * Like the other queries, this sends extensions but never a reasons list. The queue is
     * optional, while the address type and info type are always sent.
     */
    public int QueryAddress(String thisQueue, String thisDN, int addrType, int
	addrInfoType,
			    TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestQueryAddress, thisDN);

         msg.AddStringAttribIfNotNull(AttributeThisQueue, thisQueue);
         msg.AddIntAttrib(AttributeAddressType, addrType);
         msg.AddIntAttrib(AttributeAddressInfoType, addrInfoType);

	return SendMsg(msg, null, entKVl);
    }


    /**
     * callInfoType takes the CallInfo* values and goes out with the connection ID.
     */
    public int QueryCall(String thisDN, TConnectionID connID,
			 int callInfoType,
			    TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestQueryCall, thisDN);

         msg.AddConnID(AttributeConnID, connID);
         msg.AddIntAttrib(AttributeCallInfoType, callInfoType);

	return SendMsg(msg, null, entKVl);
    }



    /**
     * Carries nothing beyond the reference ID added by SendMsg and the extensions list.
     */
    public int QueryServer(TKVList entKVl)
	throws TServerEx
    {
	return SendMsg(CreateMsg_DN(RequestQueryServer, null), null, entKVl);
    }


    /**
     * digits is added only when non-null.
     */
    public int SendDTMF(String thisDN, TConnectionID connID, String digits,
			    TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestSendDTMF, thisDN);

         msg.AddConnID(AttributeConnID, connID);
         msg.AddStringAttribIfNotNull(AttributeDTMFDigits, digits);

	return SendMsg(msg, mainKVl, entKVl);
    }


    /**
     * The user-data requests send neither reasons nor extensions. AttachUserData and
     * UpdateUserData pack the same fields and differ only in request code.
     */
    public int AttachUserData(String thisDN, TConnectionID connID,
			      TKVList userData)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestAttachUserData, thisDN);

	msg.AddConnID(AttributeConnID, connID);
	msg.AddKVListAttrib(AttributeUserData, userData);

	return SendMsg(msg, null, null);
    }


    /**
     * Sends one data key under RequestDeletePair; DeleteAllUserData below sends no key, under
     * RequestDeleteUserData.
     */
    public int DeleteUserData(String thisDN, TConnectionID connID,
			      String dataKey)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestDeletePair, thisDN);

	msg.AddConnID(AttributeConnID, connID);
	msg.AddStringAttrib(AttributeDataKey, dataKey);

	return SendMsg(msg, null, null);
    }

    public int DeleteAllUserData(String thisDN, TConnectionID connID)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestDeleteUserData, thisDN);

	msg.AddConnID(AttributeConnID, connID);

	return SendMsg(msg, null, null);
    }

    public int UpdateUserData(String thisDN, TConnectionID connID,
			      TKVList userData)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestUpdateUserData, thisDN);

	msg.AddConnID(AttributeConnID, connID);
	msg.AddKVListAttrib(AttributeUserData, userData);

	return SendMsg(msg, null, null);
    }


    /**
     * eventName, when given, is packed as AttributeCommunicationDN before the event's fields. If
     * EventToMsg throws, nothing is sent and no reference ID is used.
     */
    public int SendUserEvent(String eventName, TEvent event)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestDistributeUserEvent, null);

	if(eventName != null)
	{
	    msg.AddStringAttrib(AttributeCommunicationDN, eventName);
	}

	// Packing happens before SendMsg, so a packing failure never reaches the socket or the
	// Cluster.
	EventToMsg(msg, event);

	return SendMsg(msg, null, null);
    }


	/**
	 * Same as SendEventEx with clientID 0, which leaves AttributeClientID out.
	 */
	public int SendEvent(TEvent event)
	throws TServerEx
    {
	return SendEventEx(event, 0);
    }

	/**
	 * The message type is RequestDistributeEvent and the event's own code goes in
	 * AttributeUserEvent. clientID is added only when non-zero, so passing 0 and sending no client
	 * ID produce the same message.
	 */
	public int SendEventEx(TEvent event, int clientID)
	throws TServerEx
    {
	PackedMsg msg = new PackedMsg(RequestDistributeEvent);

        msg.AddIntAttrib(AttributeUserEvent, event.Event);

	if(clientID != 0)
	{
	    msg.AddIntAttrib(AttributeClientID, clientID);
	}

	EventToMsg(msg, event);

	return SendMsg(msg, null, null);
    }



    /**
     * anyDN and companyDN become ThisDN and OtherDN, each only when non-null. attrs is passed to
     * SendMsg as the extensions list, with no reasons list.
     */
    public int SetCallAttributes(int setOperation,
				 TConnectionID primaryCallID,
				 TConnectionID secondaryCallID,
				 String anyDN, String companyDN,
				 TKVList attrs)
	throws TServerEx

    {
	PackedMsg msg = CreateMsg_DN(RequestSetCallInfo, null);

	msg.AddIntAttrib(AttributeSetOperation, setOperation);
	msg.AddConnID(AttributeConnID, primaryCallID);
	msg.AddConnID(AttributeNewConnID, secondaryCallID);
	msg.AddStringAttribIfNotNull(AttributeThisDN, anyDN);
	msg.AddStringAttribIfNotNull(AttributeOtherDN, companyDN);

	return SendMsg(msg, null, attrs);
    }


    /**
     * treatType takes the Treatment* values; it is always sent, as is userData.
     */
    public int ApplyTreatment(String thisDN, TConnectionID primaryCall,
			      int treatType,
			      TKVList userData,
			      TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestApplyTreatment, thisDN);

         msg.AddConnID(AttributeConnID, primaryCall);
         msg.AddIntAttrib(AttributeTreatmentType, treatType);
         msg.AddKVListAttrib(AttributeUserData, userData);
	return SendMsg(msg, mainKVl, entKVl);
    }


    /**
     * location is optional, and locationInfoType takes the LocationInfo* values.
     */
    public int QueryLocation(String location,
				 int locationInfoType,
			      TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestQueryLocation, null);

         msg.AddStringAttribIfNotNull(AttributeLocation, location);
         msg.AddIntAttrib(AttributeLocationInfoType, locationInfoType);

	return SendMsg(msg, null, entKVl);
    }

    /**
     * otherDN and location are optional here, and routeType goes in AttributeXRouteType with the
     * XRouteType* values.
     */
    public int GetAccessNumber(String thisDN, TConnectionID connID,
			      String otherDN, String location,
			      int routeType,
			      TKVList userData,
			      TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestGetAccessNumber, thisDN);

         msg.AddConnID(AttributeConnID, connID);
	 msg.AddStringAttribIfNotNull(AttributeOtherDN, otherDN);
	 msg.AddStringAttribIfNotNull(AttributeLocation, location);
         msg.AddIntAttrib(AttributeXRouteType, routeType);
         msg.AddKVListAttrib(AttributeUserData, userData);

	return SendMsg(msg, mainKVl, entKVl);
    }

    /**
     * xReferenceID is sent as AttributeXReferenceID, the key EventToMsg also fills from an event's
     * XReferenceID.
     */
    public int CancelReqGetAccessNumber(int xReferenceID)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestCancelReqGetAccessNumber, null);

         msg.AddIntAttrib(AttributeXReferenceID, xReferenceID);

	return SendMsg(msg, null, null);
    }

    /**
     * switchInfoType takes the SwitchInfo* values.
     */
    public int QuerySwitch(int switchInfoType, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestQuerySwitch, null);

         msg.AddIntAttrib(AttributeSwitchInfoType, switchInfoType);

	return SendMsg(msg, null, entKVl);
    }


    /**
     * A timeout of -1 leaves AttributeTimeout out; any other value, 0 included, is sent. Agent ID
     * and place are optional, and priority is always sent.
     */
    public int ReserveAgent(String DN, String agentID, String place, int
	timeout, int priority,
			    TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
		PackedMsg msg = CreateMsg_DN(RequestReserveAgent, DN);

        msg.AddStringAttribIfNotNull(AttributeAgentID, agentID);
        msg.AddStringAttribIfNotNull(AttributePlace, place);
        if(timeout != -1)
		{
        	msg.AddIntAttrib(AttributeTimeout, timeout);
		}
        msg.AddIntAttrib(AttributePriority, priority);

	return SendMsg(msg, mainKVl, entKVl);
    }


    /**
     * Combines the agent reservation fields with the access-number fields. The timeout follows the
     * same -1 rule as ReserveAgent, and the route type goes in AttributeXRouteType.
     */
    public int ReserveAgentAndGetAccessNumber(String thisDN, String agentID,
					      String place, int
	timeout,
					      int priority,
					      TConnectionID primaryCall,
					      int routeType,
					      TKVList userData,
					      TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestReserveAgentAndGetAccessNumber, thisDN);

        msg.AddStringAttribIfNotNull(AttributeAgentID, agentID);
	msg.AddStringAttribIfNotNull(AttributePlace, place);
        // thisDN is packed twice, as ThisDN through CreateMsg_DN and as OtherDN here, each only
        // when non-null.
        msg.AddStringAttribIfNotNull(AttributeOtherDN, thisDN);
        if(timeout != -1)
		{
        	msg.AddIntAttrib(AttributeTimeout, timeout);
		}
	msg.AddConnID(AttributeConnID, primaryCall);
        msg.AddIntAttrib(AttributeXRouteType, routeType);
        msg.AddKVListAttrib(AttributeUserData, userData);

	return SendMsg(msg, mainKVl, entKVl);
    }

    /**
     * Queue and idle reason are each added only when non-null.
     */
    public int AgentSetIdleReason(String thisQueue, String thisDN,
				  String idleReason,
				  TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestAgentSetIdleReason, thisDN);

	msg.AddStringAttribIfNotNull(AttributeThisQueue, thisQueue);
	msg.AddStringAttribIfNotNull(AttributeAgentIdleReason, idleReason);

	return SendMsg(msg, mainKVl, entKVl);
    }


    /**
     * otherDN is optional, and typ is always sent as AttributeMonitorNextCallType.
     */
    public int MonitorNextCall(String thisDN, String otherDN, int typ, TKVList
	mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestMonitorNextCall, thisDN);
	msg.AddStringAttribIfNotNull(AttributeOtherDN, otherDN);
	msg.AddIntAttrib(AttributeMonitorNextCallType, typ);

	return SendMsg(msg, mainKVl, entKVl);
    }

    public int CancelMonitoring(String thisDN, String otherDN,
				TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestCancelMonitoring, thisDN);
	msg.AddStringAttribIfNotNull(AttributeOtherDN, otherDN);

	return SendMsg(msg, mainKVl, entKVl);
    }


    /**
     * SetMuteOn and SetMuteOff send the same DN and connection ID and differ only in request code.
     */
    public int SetMuteOn(String thisDN, TConnectionID connID, TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestSetMuteOn, thisDN);

	msg.AddConnID(AttributeConnID, connID);

	return SendMsg(msg, mainKVl, entKVl);
    }


    public int SetMuteOff(String thisDN, TConnectionID connID, TKVList mainKVl,
			   TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestSetMuteOff, thisDN);

	msg.AddConnID(AttributeConnID, connID);

	return SendMsg(msg, mainKVl, entKVl);
    }


	/**
	 * msgID goes in AttributePrivateMsgID; the connection ID and user data are always packed with
	 * it.
	 */
	public int PrivateService(int msgID, String thisDN, TConnectionID connID, TKVList userData, TKVList mainKVl, TKVList entKVl)
	throws TServerEx
    {
	PackedMsg msg = CreateMsg_DN(RequestPrivateService, thisDN);

	msg.AddIntAttrib(AttributePrivateMsgID, msgID);
	msg.AddConnID(AttributeConnID, connID);
	msg.AddKVListAttrib(AttributeUserData, userData);

	return SendMsg(msg, mainKVl, entKVl);
    }


    /**
     * Returns the ID the next request will get, not the last one used. Reading it and then sending
     * is not one step, so another thread may take that value first.
     */
    public synchronized int getReferenceID()
    {
	return referenceID;
    }
    /**
     * Sets the next ID to hand out; a value used earlier can then be issued again.
     */
    public synchronized void setReferenceID(int rid)
    {
	referenceID = rid;
    }

    /**
     * Returns host, else hostname, else the empty string. Any exception from the first lookup, a
     * null config included, moves on to the second, and a failure there keeps the empty string.
     */
    private String cfgGetHost(XKVList config)
    {
	String result = "";

	try
	{
	    result = config.getStringValue(CONN_CFG_HOST_KEY);
	}
	catch(Exception e)
	{
	    try
	    {
		result = config.getStringValue(CONN_CFG_HOST_ALT);
	    }
	    catch(Exception e1 )
	    {
	    }
	}
	return result;
    }

    /**
     * Returns -1 when reading port throws for any reason, a null config included.
     */
    private int cfgGetPort(XKVList config)
    {
	int result = -1;

	try
	{
	    result = config.getIntValue(CONN_CFG_PORT_KEY);
	}
	catch(Exception e)
	{
	}
	return result;
    }

    /**
     * Sets one HS timing parameter on static Cluster fields, so the value applies to every Cluster
     * at once. Returns 0 on success and -1 outside HS mode or for any selector other than the four
     * THA_* values. The value itself is stored without checks.
     */
    public static int TSetParamHA(int param_name, int param_value)
    {
    	if(!TLib.isHS())
			return -1;

		switch(param_name)
		{
		case THA_CON_TIMEOUT:
			Cluster.connect_timeout = param_value;
			break;
		case THA_SWO_TIMEOUT:
			Cluster.switchover_timeout = param_value;
			break;
   		case THA_BRC_ATTEMPTS:
			Cluster.reconnect_attempts = param_value;
			break;
   		case THA_BRC_INTERVAL:
			Cluster.reconnect_interval = param_value;
			break;
		default:
			return -1;
		}
		return 0;
    }

    /**
     * Stored in a static Cluster field, so the last handler set through any TServer replaces all
     * earlier ones; this happens even outside HS mode.
     */
    public void TSetSocketChangeCallback(TSocketChangeHandler socketChangeHandler)
    {
	Cluster.socketChangeHandler = socketChangeHandler;
    }

    /**
     * Lets the caller's handler supply event objects when it implements EventFactoryIF. Otherwise,
     * including when no handler is set, a plain TEvent is returned.
     */
    public TEvent createEvent()
    {
	if(dispatch_handler instanceof EventFactoryIF)
		{
	    return ((EventFactoryIF)(dispatch_handler)).createEvent();
		}

		return new TEvent();
    }

    /**
     * In HS mode the Cluster gets the event along with the handler. Otherwise the handler is
     * called directly, so an open with a non-null handler must have happened first.
     */
    public void dispatch_function(TEvent event)
    {
	if(TLib.isHS())
	{
	    ha.dispatch_function(event, dispatch_handler);
		}
		else
		{
			dispatch_handler.dispatch_function(event);
		}
    }

    /**
     * Codes 0 to 179 are named through TEvent.getEventName; anything else, such as -1 or 180,
     * comes back as its digits. A request code like 14 gets the same lookup as an event code.
     */
    public String getMessageTypeName(int messageType)
    {
	if((messageType <= -1) || (messageType >= MessageIDMAX))
	{
	    return Integer.toString(messageType);
	}

	return TEvent.getEventName(messageType);
    }

    /**
     * Route types 0 to 14 index RouteTypeNames directly, so 2 returns the entry at index 2, while
     * 15 or -1 return "15" or "-1".
     */
    public String getRouteTypeNames(int routeType)
    {
	if((routeType <= -1) || (routeType >= RouteTypeIDMAX))
	{
	    return Integer.toString(routeType);
	}
	return RouteTypeNames[routeType];
    }

    /**
     * Same range guard for treatment types 0 to 18 against TreatmentTypeNames; this one is static,
     * unlike the route-type lookup.
     */
    public static String getTreatmentTypeNames(int treatmentType)
    {
	if((treatmentType <= -1) || (treatmentType >= TreatmentIDMAX))
	{
	    return Integer.toString(treatmentType);
	}
	return TreatmentTypeNames[treatmentType];
    }

	/**
	 * Reads extended capabilities from the event's AttributeServerXCapabilities string, parsed
	 * into a list keyed by message ID whose values are lists keyed by capability ID. A missing
	 * attribute, or a null parse result, gives -1. For a single message any failed lookup also
	 * gives -1, so -1 means "not known" and not a value.
	 */
	public static int TGetXCaps(TEvent e, int msg_id, int cap_id)
	{
    XKVList m = null;

    int cap_value = -1;

	String res = e.getStringAttr(AttributeServerXCapabilities);

	if(res == null)
	{
		return -1;
	}
	else
	{
		m = XKVList.listFromString(res);
	}

	if(m == null)
	{
		return -1;
	}

	// With XCAPS_ANY_MESSAGE every message entry is scanned and each positive value for cap_id is
	// ORed in; entries without it, or with 0 or less, add nothing. For example values 3 and 4
	// under two messages give 3 | 4 = 7. If no entry qualifies the result is 0, not -1.
	if(msg_id == XCAPS_ANY_MESSAGE)
	{
		int merged_caps = 0;

		XKVPair p = null;
		XKVList msg_caps = null;

		m.initScanLoop();
		while((p = m.nextPair()) != null)
			{
			msg_caps = p.listValue();
			try
			{
    			cap_value = msg_caps.getIntValue(new Integer(cap_id));
			}
			catch(Exception e0)
			{
				cap_value = -1;
			}

			if(cap_value > 0)
			{
				merged_caps |= cap_value;
				cap_value = 0;
			}
			}

		return merged_caps;
	}

	try
	{
		cap_value = m.getListValue(new Integer(msg_id)).getIntValue(new Integer(cap_id));
	}
	catch(Exception e0)
	{
		cap_value = -1;
	}

	return cap_value;
	}


	/**
	 * Returns 1 if bit feature_bit is set in caps, 0 if not, and -1 for negative caps, such as the
	 * -1 TGetXCaps returns on failure, or for a bit outside 0 to 30. For example caps 5 with bit 2
	 * gives 5 & 4 = 4, so 1, and with bit 1 gives 0.
	 */
	public static int TXCapsSupported(int caps, int feature_bit) 
	{
	if((caps < 0) || (feature_bit < 0) || (feature_bit > 30))
	{
		return -1;
	}

	// The upper limit of 30 keeps 1 << feature_bit positive, which the > 0 test relies on.
	return ((caps & (1 << feature_bit))>0)? 1: 0;
	}

	/**
	 * networkNodeLocation goes in AttributeHomeLocation for every Network* request. Here otherDN
	 * and location are added without null checks, unlike the optional location in the local
	 * transfer requests.
	 */
	public int NetworkConsult(String thisDN, TConnectionID primaryCall, String networkNodeLocation,
				  String otherDN, String location,
				  TKVList mainKVl, TKVList entKVl)
	throws TServerEx
	{
	PackedMsg msg = CreateMsg_DN(RequestNetworkConsult, thisDN);

       msg.AddConnID(AttributeConnID, primaryCall);
	msg.AddStringAttrib(AttributeHomeLocation, networkNodeLocation);
	msg.AddStringAttrib(AttributeOtherDN, otherDN);
	msg.AddStringAttrib(AttributeLocation, location);

	return SendMsg(msg, mainKVl, entKVl);
	}

	/**
	 * NetworkAlternate, NetworkTransfer, NetworkMerge and NetworkReconnect pack the same three
	 * fields, DN, connection ID and home location, and differ only in request code.
	 */
	public int NetworkAlternate(String thisDN, TConnectionID primaryCall, String networkNodeLocation,
				    TKVList mainKVl, TKVList entKVl)
	throws TServerEx
	{
	PackedMsg msg = CreateMsg_DN(RequestNetworkAlternate, thisDN);

	msg.AddConnID(AttributeConnID, primaryCall);
	msg.AddStringAttrib(AttributeHomeLocation, networkNodeLocation);

	return SendMsg(msg, mainKVl, entKVl);
	}

	public int NetworkTransfer(String thisDN, TConnectionID primaryCall, String networkNodeLocation,
				   TKVList mainKVl, TKVList entKVl)
	throws TServerEx
	{
	PackedMsg msg = CreateMsg_DN(RequestNetworkTransfer, thisDN);

	msg.AddConnID(AttributeConnID, primaryCall);
	msg.AddStringAttrib(AttributeHomeLocation, networkNodeLocation);

	return SendMsg(msg, mainKVl, entKVl);
	}

	public int NetworkMerge(String thisDN, TConnectionID primaryCall, String networkNodeLocation,
				TKVList mainKVl, TKVList entKVl)
	throws TServerEx
	{
	PackedMsg msg = CreateMsg_DN(RequestNetworkMerge, thisDN);

	msg.AddConnID(AttributeConnID, primaryCall);
	msg.AddStringAttrib(AttributeHomeLocation, networkNodeLocation);

	return SendMsg(msg, mainKVl, entKVl);
	}

	public int NetworkReconnect(String thisDN, TConnectionID primaryCall, String networkNodeLocation,
				    TKVList mainKVl, TKVList entKVl)
	throws TServerEx
	{
	PackedMsg msg = CreateMsg_DN(RequestNetworkReconnect, thisDN);

	msg.AddConnID(AttributeConnID, primaryCall);
	msg.AddStringAttrib(AttributeHomeLocation, networkNodeLocation);

	return SendMsg(msg, mainKVl, entKVl);
	}


	/**
	 * Same fields as NetworkConsult under its own request code, with otherDN and location again
	 * added unconditionally.
	 */
	public int NetworkSingleStepTransfer(String thisDN,
					 TConnectionID primaryCall,
					 String networkNodeLocation,
					 String otherDN,
					 String location,
					 TKVList mainKVl,
					 TKVList entKVl)
	throws TServerEx
	{
	PackedMsg msg = CreateMsg_DN(RequestNetworkSingleStepTransfer, thisDN);

	msg.AddConnID(AttributeConnID, primaryCall);
	msg.AddStringAttrib(AttributeHomeLocation, networkNodeLocation);
	msg.AddStringAttrib(AttributeOtherDN, otherDN);
	msg.AddStringAttrib(AttributeLocation, location);

	return SendMsg(msg, mainKVl, entKVl);
	}

	/**
	 * userData is passed to SendMsg in the reasons slot, so on the single-link path it is packed
	 * as AttributeReason, not AttributeUserData.
	 */
	public int NetworkPrivateService(int privateMessageID,
					 String thisDN,
					 TConnectionID primaryCall, 
					 String networkNodeLocation,
					 TKVList userData, TKVList entKVl)
	throws TServerEx
	{
	PackedMsg msg = CreateMsg_DN(RequestNetworkPrivateService, thisDN);

	msg.AddIntAttrib(AttributePrivateMsgID, privateMessageID);
	msg.AddConnID(AttributeConnID, primaryCall);
	msg.AddStringAttrib(AttributeHomeLocation, networkNodeLocation);

	return SendMsg(msg, userData, entKVl);
	}

	/**
	 * Goes to the Cluster whether or not HS mode is on.
	 */
	public void	setPreHandler(TServerDispatchHandler pre_handler)
	{
	ha.setPreHandler(pre_handler);
	}

	/**
	 * Built directly with no DN; monitorType is sent under AttributeRegisterMode.
	 */
	public int StartCallMonitoring(int monitorType, TKVList entKVl)
	throws TServerEx
	{
    PackedMsg msg1 = null;

    msg1 = new PackedMsg(RequestStartCallMonitoring);

    msg1.AddIntAttrib(AttributeRegisterMode, monitorType);

	return SendMsg(msg1, null, entKVl);
	}

	/**
	 * Carries only the reference ID and the extensions list.
	 */
	public int StopCallMonitoring(TKVList entKVl)
	throws TServerEx
	{
    PackedMsg msg1 = null;

    msg1 = new PackedMsg(RequestStopCallMonitoring);

	return SendMsg(msg1, null, entKVl);
	}
}
