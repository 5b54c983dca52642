/*
 * Tracks download progress as two lengths, both starting at zero.
 */
package com.solsarex.zhifutong.entity

class DownloadInfo {
    var totalLength: Long = 0

    var currentLength: Long = 0
}
