/*
 * Gives Article records the generic lookup, save and delete calls of BaseDao, keyed by String id.
 */
package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.Article;

/**
 * 资讯管理 dao
 */
public class ArticleDao extends BaseDao<Article, String> {

	public ArticleDao(Context ctx) {
		super(ctx);
	}

}
