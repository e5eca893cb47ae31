/*
 * Shared string values: intent extra keys, the Authorization header name, the notification channel
 * id, an error prefix, the club list file name and category codes.
 */
package com.rallarel.SwingCatalyst.app

object Constants {

    const val KEY_MESSAGE_TYPE = "key_message_type"
    const val KEY_MESSAGE_ID = "key_message_id"
    const val KEY_NEW_TOUR = "key_new_tour"

    const val KEY_X_AUTH_TOKEN = "Authorization"
    const val NOTIFICATION_DEFAULT = "notification_default"

    const val CONTEXT_CAST_ERROR = "context must be instance of "
    const val CLUB_LIST_FILE_NAME = "clubs.json"

    const val CATEGORY_LESSON = "201"
    const val CATEGORY_SWING = "101"
}
