/*
 * Retrofit interface that fetches a file from a full URL as a raw response body.
 */
package cn.cyronex.iat.interaction.common;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * 加载pdf文件web接口
 * 
 */
public interface LoadFileApi {

	@GET
	Call<ResponseBody> loadPdfFile(@Url String url);
}
