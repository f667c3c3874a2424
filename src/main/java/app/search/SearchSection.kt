package app.search

/**
 * One year-month group of search results: its rows are results[startIndex until startIndex + count]
 * of the flat, date-descending result list.
 */
class SearchSection {
    var year: Int = 0
    var month: Int = 0
    var count: Int = 0
    var startIndex: Int = 0
}
