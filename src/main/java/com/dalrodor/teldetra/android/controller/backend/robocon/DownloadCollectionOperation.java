/*
 * doMain first asks CachingManager whether the collection described by cachingInfo is still fresh,
 * and loads it if so. Otherwise it requests the category's contents from the catalogue service and
 * wraps them in a ContentCollection. It saves that collection under the same cachingInfo and
 * returns it. The category serves both as the request id and as the source of the catid parameter.
 */
package com.dalrodor.teldetra.android.controller.backend.robocon;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.managers.CachingManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.robbocon.CategoryInfo;
import com.dalrodor.teldetra.android.model.robbocon.Collection;
import com.dalrodor.teldetra.android.model.robbocon.CollectionCachingInfo;
import com.dalrodor.teldetra.android.model.robbocon.ContentCollection;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONObject;

/**
 * Loads the songs of a catalogue category: the cached collection while it is fresh, else the
 * catalogue's, which is then cached. The request id is the category itself.
 */
public class DownloadCollectionOperation extends TeldetraBaseOperation<Collection> {

	private CategoryInfo catInfo;
	private CollectionCachingInfo cachingInfo;

	public DownloadCollectionOperation(CategoryInfo catInfo, Context context, CollectionCachingInfo cachingInfo) {
		super(catInfo, false, context);
		this.catInfo = catInfo;
		this.cachingInfo = cachingInfo;
	}

	@Override
	public Collection doMain() throws Exception {
		CachingManager cachingManager = CachingManager.getInstance();
		if (cachingManager.isCollectionCachedAndNotExpired(cachingInfo)) {
			Collection cachedCollection = cachingManager.loadCollection(cachingInfo);
			// A fresh entry that loads as null falls through to the network rather than returning
			// nothing.
			if (cachedCollection != null) {
				return cachedCollection;
			}
		}

		// The category id is appended as it is, without URL encoding, before the default
		// parameters are added.
		String url = "http://rcsl.streaming.example/rcsl/RoboConDataExposer?catid=" + catInfo.getCatId();
		url = Consts.appendRobbocoDefaultParams(url);
		CTHttpResponse resp = doRoboconRequest(url, "GET", null, Consts.addRoboconControlFieldHeaders(null), null,
				ServerConnection.ResponseType.RESP_TYPE_STRING);
		ContentCollection collection = new ContentCollection();
		collection.setContentList(JSONConverter.parseContentList(new JSONObject((String) resp.response)));
		// Saved before returning, so a later run within the expiry reads the cache; a save that
		// throws fails the whole load.
		cachingManager.saveCollection(cachingInfo, collection);
		return collection;
	}
}
