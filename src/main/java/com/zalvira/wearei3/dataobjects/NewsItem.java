/*
 * Holds one news entry's title, link, description and publication date as public strings, stored
 * as given.
 */
package com.zalvira.wearei3.dataobjects;

public class NewsItem {
    public String _title;
    public String _link;
    public String _description;
    public String _pubDate;

    public NewsItem(String title, String link, String description, String pubDate) {
        _title = title;
        _link = link;
        _description = description;
        _pubDate = pubDate;
    }

    /**
     * Gives "title,link" only; a null field prints as "null".
     */
    public String toString()
    {
        return String.format("%s,%s", this._title, this._link);
    }
}
