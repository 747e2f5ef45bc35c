/*
 * Writes and reads NDEF data on NFC tags and switches foreground dispatch on and off for an
 * activity. createNFCMessage wraps a payload string in a single external-type record and passes
 * it, with the tag taken from the intent, to writeMessageToTag. That method writes to an NDEF tag
 * or formats an NDEF-formatable one and reports the outcome as an NFCWriteResultEnum value.
 * retrieveNFCMessage reads the payload back from a discovered-tag intent. enableNFCInForeground
 * and disableNFCInForeground are meant to be called as a pair while the activity is in the
 * foreground.
 */
package com.alteren.osmobile.ui.screens

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import com.alteren.osmobile.R
import java.io.IOException
import kotlin.text.Charsets

object NfcUtil {

    fun createNFCMessage(payload: String, intent: Intent?): NFCWriteResultEnum {
        val pathPrefix = "com.alteren.osmobile"
        // The record type is the package-name bytes and the id is empty. toByteArray encodes the
        // payload as UTF-8, which matches the UTF-8 decoding in retrieveNFCMessage.
        val nfcRecord = NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, pathPrefix.toByteArray(), ByteArray(0), payload.toByteArray())
        val nfcMessage = NdefMessage(arrayOf(nfcRecord))
        if(intent != null) {
            // If the intent has no tag extra, tag is null and is passed on as it is.
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            return writeMessageToTag(nfcMessage, tag)
        }
        return NFCWriteResultEnum.FAILURE
    }

    private fun writeMessageToTag(nfcMessage: NdefMessage, tag: Tag?): NFCWriteResultEnum {
        try {
            var ndef = Ndef.get(tag)
            if (ndef != null) {
                ndef.connect()
                try {
                    // Compares the serialized message length with the tag capacity before writing.
                    // For example, a 200-byte message on a tag whose maxSize is 144 returns
                    // CONTENT_LIMIT_EXCEEDED and leaves the tag unchanged.
                    if (ndef.maxSize < nfcMessage.toByteArray().size) {
                        return NFCWriteResultEnum.CONTENT_LIMIT_EXCEEDED
                    }
                    if (ndef.isWritable) {
                        ndef.writeNdefMessage(nfcMessage)
                        return NFCWriteResultEnum.SUCCESS
                    } else {
                        return NFCWriteResultEnum.TAG_IS_READ_ONLY
                    }
                } finally {
                    // Runs on every exit from the inner block, including the early returns, so the
                    // connection is released whatever the result.
                    ndef.close()
                }

            } else {
                var format = NdefFormatable.get(tag)
                if (format != null) {
                    try {
                        format.connect()
                        // A tag that offers NdefFormatable but not Ndef is formatted with the
                        // message as its first content.
                        format.format(nfcMessage)
                        return NFCWriteResultEnum.SUCCESS
                    } catch (e: IOException) {
                        // Only an IOException from connect or format maps here; any other
                        // exception falls through to the outer catch and becomes FAILURE.
                        return NFCWriteResultEnum.TAG_CANNOT_FORMATTED
                    } finally {
                        format.close()
                    }

                } else {
                    return NFCWriteResultEnum.FAILURE
                }
            }
        } catch (e: java.lang.Exception) {
            // Catches anything else thrown while connecting, writing or closing, so callers always
            // get a result value instead of an exception.
            return NFCWriteResultEnum.FAILURE
        }
    }

    fun retrieveNFCMessage(intent: Intent?): String {
        var payload = ""
        // Intents with any other action, or a null intent, return the initial empty payload.
        if (intent != null && (NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action ||
                    NfcAdapter.ACTION_TECH_DISCOVERED == intent.action ||
                    NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action)
        ) {
            val msgs = getNDefMessages(intent)
            // Only the first NDEF message is read; any further messages in the intent are ignored.
            val records = msgs[0].records
            if (records != null) {
                // the payload of the last non-empty record wins
                for (r in records) {
                    val payloadBytes = r?.payload
                    if (payloadBytes != null) {
                        payload = String(payloadBytes, Charsets.UTF_8)
                    }
                }
            }
        }
        return payload
    }

    /**
     * When the intent has no NDEF messages extra, it returns one message holding a single
     * TNF_UNKNOWN record with empty fields, so the caller decodes an empty payload.
     */
    private fun getNDefMessages(intent: Intent): Array<NdefMessage> {
        val msgs: Array<NdefMessage>
        val rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
        if (rawMsgs != null) {
            msgs = rawMsgs.map {
                it as NdefMessage
            }.toTypedArray(); // arrays are invariant in kotlin,
            // need to use toTypedArray() instead of a cast
        } else {
            msgs = arrayOf(
                NdefMessage(
                    arrayOf(
                        NdefRecord(
                            NdefRecord.TNF_UNKNOWN,
                            byteArrayOf(), byteArrayOf(),
                            byteArrayOf()
                        )
                    )
                )
            )
            // Unknown tag type
        }
        return msgs
    }

    fun disableNFCInForeground(nfcAdapter: NfcAdapter, activity: Activity) {
        nfcAdapter.disableForegroundDispatch(activity);
    }

    fun <T> enableNFCInForeground(nfcAdapter: NfcAdapter, activity: Activity, classType: Class<T>) {
        // SINGLE_TOP lets the tag intent reach an existing instance of classType through
        // onNewIntent when that activity is already on top, instead of starting a new one.
        val intent = Intent(activity, classType).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_MUTABLE is needed because the system adds the tag extras to this intent when it
        // dispatches it.
        val pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE)
        val intentFilters = arrayOf(IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED))
        // Each inner array is one alternative, so a tag matches the tech filter if it supports
        // either Ndef or NdefFormatable.
        val techLists = arrayOf(arrayOf(android.nfc.tech.Ndef::class.java.name), arrayOf(android.nfc.tech.NdefFormatable::class.java.name))

        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techLists);
    }

    /**
     * id is a numeric code for each outcome, and message is a string resource id that callers can
     * use to show the outcome to the user.
     */
    enum class NFCWriteResultEnum(val id: Int, val message: Int) {
        SUCCESS(0, R.string.success),
        CONTENT_LIMIT_EXCEEDED(1, R.string.nfc_msg_large_content),
        TAG_IS_READ_ONLY(2, R.string.nfc_msg_ready_only_tag),
        TAG_CANNOT_FORMATTED(3, R.string.nfc_msg_tag_cannot_formatted),
        FAILURE(4, R.string.nfc_msg_failure)
    }
}
