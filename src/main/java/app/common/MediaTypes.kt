/*
 * Decides whether a Uri points to an image or a video. Content Uris are judged by the resolver's
 * MIME type, falling back to the extension of the display name. File Uris are judged by matching
 * the Uri's extension against a fixed list. Both checks are static and share no state.
 */
package app.common

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

/**
 * メディアの種別(画像・動画など)に関するユーティリティ
 */
abstract class MediaTypes {
	companion object {
		/**
		 * 指定されたUriが画像であるかを返します。
		 * @param context 取得元となるContext
		 * @param uri 調査対象となるUri
		 * @return 画像であればtrue
		 */
		@JvmStatic
		fun isImage(context:Context, uri:Uri):Boolean {
			// A MIME type from the resolver decides at once; only when it is null is the
			// DISPLAY_NAME column queried and its extension mapped to a MIME type.
			if(uri.scheme == ContentResolver.SCHEME_CONTENT) {
				// ContentResolverの場合
				val resolver = context.contentResolver
				val mimeType = resolver.getType(uri)
				if(mimeType != null) {
					// Uses contains rather than startsWith, so any MIME type with image anywhere
					// in it counts.
					return mimeType.contains("image")
				}
				resolver.query(uri, null, null, null, null)?.use { cursor ->
					val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
					// A missing column or an empty cursor falls through to the final false.
					if(nameIndex >= 0 && cursor.moveToFirst()) {
						val fileName = cursor.getString(nameIndex)
						val ext = MimeTypeMap.getFileExtensionFromUrl(fileName)
						if(ext != null) {
							val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
							if(mime != null && mime.startsWith("image/")) {
								return true
							}
							return false
						}
					}
				}
			} else if(uri.scheme == ContentResolver.SCHEME_FILE) {
				// Fileの場合
				val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
				for(e in arrayOf("jpg", "jpeg", "png", "gif", "bmp")) {
					// Matches each listed name case-insensitively as a substring, so PNG also
					// matches. A Uri with no extension gives an empty string and matches none.
					if(extension.contains(e, ignoreCase = true)) {
						return true
					}
				}
			}
			return false
		}

		/**
		 * 指定されたUriが動画であるかを返します。
		 * @param context 取得元となるContext
		 * @param uri 調査対象となるUri
		 * @return 動画であればtrue
		 */
		@JvmStatic
		fun isVideo(context:Context, uri:Uri):Boolean {
			if(uri.scheme == ContentResolver.SCHEME_CONTENT) {
				// ContentResolverの場合
				val resolver = context.contentResolver
				val mimeType = resolver.getType(uri)
				if(mimeType != null) {
					// As in isImage, any MIME type containing video anywhere is accepted.
					return mimeType.contains("video")
				}
				resolver.query(uri, null, null, null, null)?.use { cursor ->
					val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
					if(nameIndex >= 0 && cursor.moveToFirst()) {
						val fileName = cursor.getString(nameIndex)
						val ext = MimeTypeMap.getFileExtensionFromUrl(fileName)
						if(ext != null) {
							val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
							if(mime != null && mime.startsWith("video/")) {
								return true
							}
							return false
						}
					}
				}
			} else if(uri.scheme == ContentResolver.SCHEME_FILE) {
				// Fileの場合
				val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
				// Only mp4 is recognised for file Uris.
				for(e in arrayOf("mp4")) {
					if(extension.contains(e, ignoreCase = true)) {
						return true
					}
				}
			}
			return false
		}
	}
}
