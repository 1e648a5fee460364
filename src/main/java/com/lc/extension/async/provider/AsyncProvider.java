/*
 * Exposes two POST endpoints over the storage policy: one removes records by id, the other returns
 * a page of records. Both build a result with state 200 and switch it to state 500 on any
 * exception. The exception message becomes the cause and the error is logged, so failures come
 * back in the response body instead of being thrown out of the handler. Both dependencies are
 * injected through setters.
 */
package com.lc.extension.async.provider;

import com.lc.extension.async.config.AsyncConfig;
import com.lc.extension.async.entity.PageList;
import com.lc.extension.async.entity.QueryVO;
import com.lc.extension.async.entity.QueueRecordEntity;
import com.lc.extension.async.entity.RemoveVO;
import com.lc.extension.async.entity.RestResult;
import com.lc.extension.async.storage.AsyncStoragePolicy;

import io.swagger.annotations.Api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "异步管理", tags={"异步管理"})
@RestController
public class AsyncProvider {
	private static final Logger LOGGER = LoggerFactory.getLogger(AsyncProvider.class);
	private AsyncConfig asyncConfig;
	private AsyncStoragePolicy asyncStoragePolicy;

	@Autowired
	public void setAsyncConfig(AsyncConfig asyncConfig) {
		this.asyncConfig = asyncConfig;
	}

	@Autowired
	public void setAsyncStoragePolicy(AsyncStoragePolicy asyncStoragePolicy) {
		this.asyncStoragePolicy = asyncStoragePolicy;
	}

	@RequestMapping(value = "/async/remove", method = RequestMethod.POST)
	public RestResult<Void> remove(@RequestBody(required=true) final RemoveVO removeVO)
			 {
		RestResult<Void> result = new RestResult<Void>(200);
		try {
			// The whole id list is passed in one call, so a failure gives one state 500 for the
			// request.
			this.asyncStoragePolicy.remove(removeVO.getIds());
		} catch (Exception e) {
			result.setState(500);
			result.setCause(e.getMessage());
			LOGGER.error("{}", e.getMessage(), e);
		}
		return result;
	}

	@RequestMapping(value = "/async/query", method = RequestMethod.POST)
	public RestResult<PageList<QueueRecordEntity>> query(@RequestBody(required=true) final QueryVO request) {
		RestResult<PageList<QueueRecordEntity>> result = new RestResult<PageList<QueueRecordEntity>>(200);
		try {
			// The configured application name overwrites any value the client sent, so a client
			// cannot choose which application is queried.
			request.setApplicationName(this.asyncConfig.getApplicationName());
			PageList<QueueRecordEntity> data = this.asyncStoragePolicy.page(request, false);
			result.setData(data);
		} catch (Exception e) {
			result.setState(500);
			result.setCause(e.getMessage());
			LOGGER.error("{}", e.getMessage(), e);
		}
		return result;
	}

}
