// Stand-in for iFlytek MSC's SpeechError (com.iflytek.cloud): a failed synthesis. The stand-in's
// synthesizer never fails, so it passes none.
package com.iflytek.cloud;

/**
 * Unlike the SDK's SpeechError, this one carries no getErrorCode().
 */
public class SpeechError extends Exception {
}
