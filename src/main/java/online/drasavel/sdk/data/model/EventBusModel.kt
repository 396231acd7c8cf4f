package online.drasavel.sdk.data.model

/**
 * Posted on EventBus when a banner closes, so the open screen finishes its flow (typeEvent is one
 * of ConstantSDK.TypeEvent).
 */
data class EventBusModel(val typeEvent: String)
