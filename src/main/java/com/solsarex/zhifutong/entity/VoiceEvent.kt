package com.solsarex.zhifutong.entity

/**
 * The constructor argument only sets the initial value of voiceContent, which stays mutable.
 */
class VoiceEvent(content: String?) {
    /**
     * 语音消息 [content] 要播放的消息
     */
    var voiceContent: String?=content
}
