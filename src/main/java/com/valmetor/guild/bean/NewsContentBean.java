/*
 * Holds one news article (title, date, author id, body as a raw JSONArray, page count) and fills
 * it from JSON. The two single-object parsers read the date from different keys: the JSONObject
 * parser reads "ctime" and the String parser reads "updatetime". The list method parses an array
 * string and applies the JSONObject parser to each element. This bean is not Serializable and
 * keeps its content as an org.json array rather than as text.
 */
package com.valmetor.guild.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsContentBean {
	private String title;
	private String date;
	private String author;
	private JSONArray content;
	/**
	 * Stays 0 when "pagecount" is missing or null.
	 */
	private int pageCount;
	
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public JSONArray getContent() {
		return content;
	}
	public void setContent(JSONArray content) {
		this.content = content;
	}
	
	public int getPageCount() {
		return pageCount;
	}
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	
	
	/**
	 * An instance method, so callers need a bean to call it, though it reads no instance state.
	 * Every exception is caught. Text that is not an array gives an empty list, and a bad element
	 * ends the loop with the beans built so far.
	 */
	public List<NewsContentBean> jsonArrayToNewsContent(String result){
		List<NewsContentBean> newsList = new ArrayList<NewsContentBean> ();
		try {
			JSONArray ja = new JSONArray(result);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject json = ja.getJSONObject(i);
				NewsContentBean bean = NewsContentBean.jsonObjectToNewsCotent(json);
				newsList.add(bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newsList;
	}
	
	/**
	 * Used for the list elements, with the date taken from "ctime". If pagecount cannot be read as
	 * an int, getInt throws JSONException, and the bean is returned without the author.
	 */
	public static  NewsContentBean jsonObjectToNewsCotent(JSONObject  json) {
		NewsContentBean bean = new NewsContentBean();
		try {
				if (!json.isNull("title")) {
					bean.setTitle(json.getString("title"));
				}
				if (!json.isNull("ctime")) {
					bean.setDate(json.getString("ctime"));
				}
				if (!json.isNull("content")) {
					bean.setContent(json.getJSONArray("content"));
				}
				if (!json.isNull("pagecount")) {
					bean.setPageCount(json.getInt("pagecount"));
				}
				if (!json.isNull("authorid")) {
					bean.setAuthor(json.getString("authorid"));
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}
	
	
	/**
	 * Parses a single object string and takes the date from "updatetime" instead of "ctime".
	 * Invalid text leaves every field at its default: null for the Strings and content, 0 for
	 * pageCount.
	 */
	public static  NewsContentBean jsonObjectToNewsContent(String result) {
		NewsContentBean bean = new NewsContentBean();
		try {
			JSONObject json = new JSONObject(result);
				if (!json.isNull("title")) {
					bean.setTitle(json.getString("title"));
				}
				if (!json.isNull("updatetime")) {
					bean.setDate(json.getString("updatetime"));
				}
				if (!json.isNull("content")) {
					bean.setContent(json.getJSONArray("content"));
				}
				if (!json.isNull("pagecount")) {
					bean.setPageCount(json.getInt("pagecount"));
				}
				if (!json.isNull("authorid")) {
					bean.setAuthor(json.getString("authorid"));
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}
	public String toString() {
		return "NewsContent [title=" + title + ", updatetime=" + date
				+", content=" + content+  ", pageCount=" +pageCount +"]";
	}
	
}
