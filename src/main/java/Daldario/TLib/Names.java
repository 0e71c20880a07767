package Daldario.TLib;

/**
 * Name tables indexed by value: each entry is the name of the TServer constant with that value.
 */
public interface Names
{
    /** Message ids 0 .. TServer.MessageIDMAX-1. */
    String[] MessageTypeNames =
    {
	"RequestRegisterClient", "RequestQueryServer", "RequestQueryAddress", "RequestRegisterAddress",
	"RequestUnregisterAddress", "RequestRegisterAll", "RequestUnregisterAll", "RequestSetInputMask",
	"RequestAgentLogin", "RequestAgentLogout", "RequestAgentReady", "RequestAgentNotReady",
	"RequestSetDNDOn", "RequestSetDNDOff", "RequestMakeCall", "RequestMakePredictiveCall",
	"RequestAnswerCall", "RequestReleaseCall", "RequestHoldCall", "RequestRetrieveCall",
	"RequestInitiateConference", "RequestCompleteConference", "RequestDeleteFromConference",
	"RequestInitiateTransfer", "RequestMuteTransfer", "RequestSingleStepTransfer",
	"RequestCompleteTransfer", "RequestMergeCalls", "RequestAlternateCall", "RequestReconnectCall",
	"RequestAttachUserData", "RequestUpdateUserData", "RequestDeleteUserData", "RequestDeletePair",
	"RequestCallForwardSet", "RequestCallForwardCancel", "RequestRouteCall",
	"RequestGiveMusicTreatment", "RequestGiveSilenceTreatment", "RequestGiveRingBackTreatment",
	"RequestLoginMailBox", "RequestLogoutMailBox", "RequestOpenVoiceFile", "RequestCloseVoiceFile",
	"RequestPlayVoiceFile", "RequestCollectDigits", "RequestSetMessageWaitingOn",
	"RequestSetMessageWaitingOff", "RequestDistributeUserEvent", "RequestDistributeEvent",
	"EventServerConnected", "EventServerDisconnected", "EventError", "EventRegistered",
	"EventUnregistered", "EventRegisteredAll", "EventUnregisteredAll", "EventQueued", "EventDiverted",
	"EventAbandoned", "EventRinging", "EventDialing", "EventNetworkReached", "EventDestinationBusy",
	"EventEstablished", "EventReleased", "EventHeld", "EventRetrieved", "EventPartyChanged",
	"EventPartyAdded", "EventPartyDeleted", "EventRouteRequest", "EventRouteUsed", "EventAgentLogin",
	"EventAgentLogout", "EventAgentReady", "EventAgentNotReady", "EventDNDOn", "EventDNDOff",
	"EventMailBoxLogin", "EventMailBoxLogout", "EventVoiceFileOpened", "EventVoiceFileClosed",
	"EventVoiceFileEndPlay", "EventDigitsCollected", "EventAttachedDataChanged", "EventOffHook",
	"EventOnHook", "EventForwardSet", "EventForwardCancel", "EventMessageWaitingOn",
	"EventMessageWaitingOff", "EventAddressInfo", "EventServerInfo", "EventLinkDisconnected",
	"EventLinkConnected", "EventUserEvent", "RequestSendDTMF", "EventDTMFSent",
	"EventResourceAllocated", "EventResourceFreed", "EventRemoteConnectionSuccess",
	"EventRemoteConnectionFailed", "RequestRedirectCall", "RequestListenDisconnect",
	"RequestListenReconnect", "EventListenDisconnected", "EventListenReconnected", "RequestQueryCall",
	"EventPartyInfo", "RequestClearCall", "RequestSetCallInfo", "EventCallInfoChanged",
	"RequestApplyTreatment", "EventTreatmentApplied", "EventTreatmentNotApplied", "EventTreatmentEnd",
	"EventHardwareError", "EventAgentAfterCallWork", "EventTreatmentRequired",
	"RequestSingleStepConference", "RequestQuerySwitch", "EventSwitchInfo", "RequestGetAccessNumber",
	"RequestCancelReqGetAccessNumber", "EventAnswerAccessNumber", "EventReqGetAccessNumberCanceled",
	"RequestReserveAgent", "EventAgentReserved", "RequestReserveAgentAndGetAccessNumber",
	"RequestAgentSetIdleReason", "EventAgentIdleReasonSet", "EventRestoreConnection",
	"EventPrimaryChanged", "RequestLostBackupConnection", "RequestSetDNInfo", "RequestQueryLocation",
	"EventLocationInfo", "EventACK", "RequestMonitorNextCall", "RequestCancelMonitoring",
	"EventMonitoringNextCall", "EventMonitoringCancelled", "RequestSetMuteOn", "RequestSetMuteOff",
	"EventMuteOn", "EventMuteOff", "EventDNOutOfService", "EventDNBackInService",
	"RequestPrivateService", "EventPrivateInfo", "EventBridged", "EventQueueLogout",
	"EventReserved_1", "EventReserved_2", "EventReserved_3", "EventReserved_4", "EventReserved_5",
	"EventReserved_6", "EventReserved_7", "EventCallCreated", "EventCallDataChanged",
	"EventCallDeleted", "EventCallPartyAdded", "EventCallPartyState", "EventCallPartyMoved",
	"EventCallPartyDeleted", "RequestStartCallMonitoring", "RequestStopCallMonitoring",
	"RequestSendReturnReceipt", "EventReturnReceipt", "RequestNetworkConsult",
	"RequestNetworkAlternate", "RequestNetworkTransfer", "RequestNetworkMerge",
	"RequestNetworkReconnect", "RequestNetworkSingleStepTransfer", "RequestNetworkPrivateService",
	"EventNetworkCallStatus", "EventNetworkPrivateInfo"
    };

    /** Route types 0 .. TServer.RouteTypeIDMAX-1. */
    String[] RouteTypeNames =
    {
	"RouteTypeUnknown", "RouteTypeDefault", "RouteTypeLabel", "RouteTypeOverwriteDNIS",
	"RouteTypeDDD", "RouteTypeIDDD", "RouteTypeDirect", "RouteTypeReject", "RouteTypeAnnouncement",
	"RouteTypePostFeature", "RouteTypeDirectAgent", "RouteTypePriority", "RouteTypeDirectPriority",
	"RouteTypeAgentID", "RouteTypeCallDisconnect"
    };

    /** Treatment types 0 .. TServer.TreatmentIDMAX-1. */
    String[] TreatmentTypeNames =
    {
	"TreatmentUnknown", "TreatmentIVR", "TreatmentMusic", "TreatmentRingBack", "TreatmentSilence",
	"TreatmentBusy", "TreatmentCollectDigits", "TreatmentPlayAnnouncement",
	"TreatmentPlayAnnouncementAndDigits", "TreatmentVerifyDigits", "TreatmentRecordUserAnnouncement",
	"TreatmentDeleteUserAnnouncement", "TreatmentCancelCall", "TreatmentPlayApplication",
	"TreatmentSetDefaultRoute", "TreatmentTextToSpeech", "TreatmentTextToSpeechAndDigits",
	"TreatmentFastBusy", "TreatmentRAN"
    };
}
