// Stand-in for the sound-link thermometer library's BigQuery upload client: it sends nothing; only its
// name is used (as JsonConverter's log tag).
package jp.co.ixdadex.healthcare.communicationlibrary.sonic.bigquery;

public class BigQueryClient {
}
