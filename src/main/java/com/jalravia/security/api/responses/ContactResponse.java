/*
 * Downloads the site's contact list and stores any contact not yet saved in the default Realm.
 * getList fetches the list with the stored token, site and company ids. Each contact then goes
 * through insertRecords, which either counts an existing record right away or inserts it in an
 * asynchronous transaction. Completion is reported once totalRegistros equals contador. The Realm
 * opened in getList is shared by both methods and is closed on every path that ends a reply.
 */
package com.jalravia.security.api.responses;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.api.API;
import com.jalravia.security.api.interfaces.ContactService;
import com.jalravia.security.db.entity.Contacts;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.ToastUtil;

import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmResults;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class ContactResponse {

    private DataInterface mListener;
    /**
     * Shared by getList and insertRecords for the lookups; every reply path that finishes closes
     * it.
     */
    private Realm myRealm;
    private RealmResults<Contacts> realmResults;
    private Call<ResponseBody> contactCall;
    private ContactService contactService;
    private RealmAsyncTask realmAsyncTask;
    private int totalRegistros = 0;
    private int contador = 0;
    private boolean isUpdate;


    /**
     * When isUpdate is true, no listener callback is made on any path, so the contacts are stored
     * without notifying anyone.
     */
    public void getList(final boolean isUpdate) {
        this.isUpdate = isUpdate;
        final Gson gson = new Gson();
        // Opened per call and closed once the reply is handled.
        myRealm = Realm.getDefaultInstance();
        realmResults = myRealm.where(Contacts.class).findAll();

        JsonObject companyResponse = new JsonParser().parse(SpUtil.getInstance().getString("company_info")).getAsJsonObject();
        JsonObject accessResponse = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        JsonObject asistenciaResponse = new JsonParser().parse(SpUtil.getInstance().getString("asistencia_info")).getAsJsonObject();

        contactService = API.getApiAutorization(accessResponse.get("access_token").getAsString()).create(ContactService.class);
        // Uses the fixed strings "800" and "0" as the last two arguments, along with the
        // attendance SiteId and the stored CompanyId.
        contactCall = contactService.getContact(asistenciaResponse.get("SiteId").getAsString(), companyResponse.get("CompanyId").getAsString(),"800","0");
        contactCall.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {

                    try {
                        JsonObject jsonObject = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        boolean respuesta = jsonObject.get("Confirmation").getAsBoolean();

                        if (respuesta) {
                            // Counters reset for each reply. totalRegistros counts every received
                            // contact, while contador counts successful inserts and contacts
                            // already stored.
                            totalRegistros = 0;
                            contador = 0;

                            Log.e("AGENDA ", String.valueOf(jsonObject.get("Data").getAsJsonArray().size()));
                            // Gson maps each element of "Data" onto an unmanaged Contacts object;
                            // only ContactId, name, last name and phone are copied into Realm
                            // later.
                            Contacts[] agenda = gson.fromJson(jsonObject.get("Data").getAsJsonArray(), Contacts[].class);
                            totalRegistros = agenda.length;
                            for (Contacts contacts : agenda) {
                                insertRecords(contacts);
                            }
                            // Nothing left to insert (every contact already stored, or none
                            // received): completion is reported here.
                            if (totalRegistros == contador) {
                                if (!isUpdate) {
                                    mListener.responseData();
                                }
                                myRealm.close();
                            }
                        } else {
                            if (!isUpdate) {
                                mListener.responseFailed(jsonObject.get("Message").getAsString());
                            }
                            // This Realm is closed on every reply path that finishes, so a later
                            // getList call opens a fresh instance.
                            myRealm.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!isUpdate) {
                        // For example, a 404 reply reports "404 Not Found" when isUpdate is false.
                        mListener.responseFailed(response.code() + " " + response.message());
                    }
                    myRealm.close();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    if (!isUpdate) {
                        mListener.responseNetwork(API.failureText(t));
                    }
                }
                // The Realm is closed even when the throwable is null, though then no failure is
                // reported.
                myRealm.close();
            }
        });
    }

    public void setOnDataListener(DataInterface listener) {
        mListener = listener;
    }


    /**
     * Counts one contact toward contador, either right away when it already exists or after its
     * insert commits.
     */
    private void insertRecords(final Contacts contact) {

        // A contact already stored under the same ContactId is skipped, because createObject
        // throws on an existing primary key, and counted as done.
        Contacts realmResult = myRealm.where(Contacts.class).equalTo("ContactId", contact.getContactId()).findFirst();
        if (realmResult != null) {
            Log.e("CONTACTO EXISTE ", realmResult.getContactId());
            contador++;
            return;
        }

        // The transaction runs on Realm's background thread with its own Realm instance, so it
        // uses the passed contact's values and not myRealm.
        realmAsyncTask = myRealm.executeTransactionAsync(
                new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Contacts data = realm.createObject(Contacts.class, contact.getContactId());
                        data.setName(contact.getName());
                        data.setLastName(contact.getLastName());
                        data.setPhone(contact.getPhone());
                    }
                },
                new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        // Worked example: with 3 contacts received and 1 already stored, the loop
                        // leaves contador at 1. The two successful inserts raise it to 2 and then
                        // 3, and the second one reports completion and closes the Realm.
                        contador++;

                        if (totalRegistros == contador) {
                            Log.e("CONTADOR AGENDA", " IGUALES");
                            if (!isUpdate) {
                                mListener.responseData();
                            }
                            myRealm.close();
                        }
                    }
                },
                new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        // A failed insert shows a toast but does not raise contador.
                        ToastUtil.showLoginToast("Agenda Error");
                    }
                }
        );
    }

    /**
     * responseData carries no payload; callers read the stored contacts from Realm.
     */
    public interface DataInterface {
        void responseData();

        void responseFailed(String response);

        void responseNetwork(String response);
    }
}
