/*
 * Downloads the document list for the current site and company, and caches it in the
 * "document_list" preference. getList() authorizes with the stored access token. On a confirmed
 * reply it deletes the app's external "doc" directory before saving the new list, then optionally
 * notifies the listener. Passing isLogin = true runs the same fetch and caching silently, so no
 * listener is needed on that path.
 */
package com.jalravia.security.api.responses;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.api.API;
import com.jalravia.security.api.interfaces.DocumentService;
import com.jalravia.security.utils.SpUtil;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DocumentResponse {

    private Call<ResponseBody> documentCall;
    private DocumentService documentService;
    private DataInterface mListener;

    public interface DataInterface {
        void responseData(JsonObject jsonObject);
        void responseFailed(String message);
        void responseNetwork(String message);
    }

    public void setOnDataListener(DataInterface dataListener) {
        this.mListener = dataListener;
    }

    /**
     * isLogin only gates the listener calls. The request, the directory deletion and the caching
     * all happen either way.
     */
    public void getList(final boolean isLogin, final Context ctx) {

        // All three stored entries must parse as JSON objects with the fields read below, or this
        // throws before any request is made.
        JsonObject jsonCompanyInfo = new JsonParser().parse(SpUtil.getInstance().getString("company_info")).getAsJsonObject();
        JsonObject jsonUserInfo = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        JsonObject jsonSiteInfo = new JsonParser().parse(SpUtil.getInstance().getString("asistencia_info")).getAsJsonObject();

        documentService = API.getApiAutorization(jsonUserInfo.get("access_token").getAsString()).create(DocumentService.class);
        // The site ID comes before the company ID here, the reverse of the order EventResponse
        // uses.
        documentCall = documentService.getDocuments(jsonSiteInfo.get("SiteId").getAsString(), jsonCompanyInfo.get("CompanyId").getAsString(), "10", "0");
        documentCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {

                        JsonObject jsonObject = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        if (jsonObject.get("Confirmation").getAsBoolean()) {

                        File dir = ctx.getExternalFilesDir("doc");
                        // File.delete removes a directory only when it is empty, so files already
                        // inside "doc" prevent its removal.
                        if (dir.exists()) {
                            dir.delete();
                        }

                         // The "Data" array is cached as its JSON text, replacing any earlier
                         // list; this only happens on a confirmed reply.
                         SpUtil.getInstance().putString("document_list", String.valueOf(jsonObject.get("Data").getAsJsonArray()));
 
                        if (!isLogin) {
                            mListener.responseData(jsonObject);
                        }
                        } else {
                            if (!isLogin)
                                mListener.responseFailed(jsonObject.get("Message").getAsString());
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-2xx status leaves the cached list as it was and reports "code message"
                    // unless this is the login fetch.
                    if (!isLogin)
                        mListener.responseFailed(response.code() + " " + response.message());
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    if (!isLogin)
                        mListener.responseNetwork(API.failureText(t));
                }
            }
        });
    }

}
