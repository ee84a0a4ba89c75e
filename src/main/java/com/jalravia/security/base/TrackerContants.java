/*
 * String keys under which the app stores values through SpUtil, grouped by feature and imported
 * statically by the shown callers. Lookups go by the string, not the constant name, so renaming a
 * constant is harmless, but changing a string stops the app reading data stored under the old one.
 * All keys share one store, so two constants holding the same string address one entry.
 * ST_ASISTENCIA_INFO, for instance, must hold a JSON object with a SiteId for
 * RegistrationIntentService.
 */
package com.jalravia.security.base;

public class TrackerContants {

    // USER
    public final static String ST_IS_LOGIN = "is_login";
    /**
     * ST_IS_LOGIN above is read as a boolean gate by TrackerValidation, onMessageReceived and
     * playBeepSound.
     */
    public final static String ST_IS_LOGIN_PHOTO = "is_login_photo";
    /**
     * Holds a JSON object whose Role string, compared with Guard ignoring case, enables the
     * Guard-only steps in TrackerValidation and the code 2 alert in FirebaseService.
     */
    public final static String ST_USER_INFO = "user_info";
    /**
     * The stored string does not always match the constant name, as with is_number here, so
     * callers should use the constant.
     */
    public final static String ST_NUMBER = "is_number";
    public final static String ST_USER_URL_PHOTO_TEMP = "user_url_photo_temp";
    public final static String ST_USER_PHOTO_NAME = "user_photo_name";
    public final static String ST_USER_URL_PHOTO = "user_url_photo";
    public final static String ST_USER_URL_PHOTO_ELIMINAR = "user_url_photo_deleted";
    public final static String ST_IS_VISIT_ACTIVE = "is_visit_active";
    public final static String ST_IS_CONTROL_ACTIVE = "is_control_active";
    public final static String ST_VISIT_INFO = "is_visit_info";
    public final static String ST_LOCKED_POWER = "locked_power";

    // LOCATION
    public final static String ST_LAST_LOCATION = "last_location";
    public final static String ST_LOCATION_DATETIME_GPS = "location_datetime_gps";
    public final static String ST_BATTERY_LEVEL = "battery_level";
    public final static String ST_BATTERY_IS_LOW = "battery_is_low";
    /**
     * Read as a long; TrackerValidation replaces a stored 0 with the current time minus 5000 ms.
     */
    public final static String ST_LOCATION_DATETIME = "location_datetime";
    public final static String ST_LOCATION_ARRAY_OFF = "location_array_off";
    /**
     * Read as an int; TrackerValidation stores 3 here on every pass while the user is logged out.
     */
    public final static String ST_LOCATION_INTEVALO = "location_intervalo";

    // DEVICE
    public final static String ST_DEVICE_ID = "device_id";
    public final static String ST_IS_REGISTRATION = "is_registration";

    // VISITA
    public final static String ST_VISIT_URL_PHOTO = "visit_url_photo";
    public final static String ST_VISIT_COMBOS = "visit_combos";
    public final static String ST_VISIT_ARRAY_OFF = "visit_array_off";
    public final static String ST_VISIT_FINISH_ARRAY_OFF = "visit_finish_array_off";

    // ASISTENCIA
    public final static String ST_ASISTENCIA_INFO = "asistencia_info";

    // CONTROL HORARIO
    public final static String ST_CONTROL_MARCACION = "control_marcacion";
    public final static String ST_CONTROL_MARCACION_ENVIO = "control_marcacion_envio";
    public final static String ST_CONTROL_ARRAY_OFF = "control_array_off";
    public final static String ST_CONTROL_HORARIO = "control_horario";
    public final static String ST_CONTROL_TOLERANCIA = "control_tolerancia";
    public final static String ST_CONTROL_INICIO = "control_inicio";
    public final static String ST_CONTROL_FIN = "control_fin";
    public final static String ST_CONTROL_INTERVALO = "control_intervalo";
    public final static String ST_CONTROL_IS_VIBRATION = "control_is_vibration";

    // BANCA
    public final static String ST_BANCA_DATETIME_INICIO = "banca_datatime_inicio";
    public final static String ST_BANCA_DATETIME_INGRESO = "banca_datatime_ingresi";
    public final static String ST_BANCA_ARRAY_OFF = "banca_array_off";

    // MULTIASISTENCIA
    public final static String ST_MULTIASISTENCIA_USER_DNI_TEMP = "multiasistencia_user_dni_temp";
    public final static String ST_MULTIASISTENCIA_USER_NAME_TEMP = "multiasistencia_user_name_temp";
    public final static String ST_MULTIASISTENCIA_USER_INFO_TEMP = "multiasistencia_user_info_temp";
    public final static String ST_MULTIASISTENCIA_URL_PHOTO_TEMP = "multiasistencia_url_photo_temp";
    public final static String ST_MULTIASISTENCIA_ASISTENCIA_INFO_TEMP = "multiasistencia_asistencia_info_temp";

    // CHECKLIST
    public final static String ST_CHECKLIST_IS_CREATE = "checklist_is_create";
    public final static String ST_CHECKLIST_IS_FINISH = "checklist_is_finish";
    public final static String ST_CHECKLIST_COMBOS_PUESTO = "checklist_combos_areas";
    public final static String ST_CHECKLIST_PUESTO_ID = "checklist_name_puesto";
    public final static String ST_CHECKLIST_NAME_PUESTO = "checklist_name_puesto";
    public final static String ST_CHECKLIST_COMBOS = "checklist_combos";
    public final static String ST_CHECKLIST_CERRADOS = "checklist_cerrados";
    public final static String ST_CHECKLIST_GUID_TEMP = "checklist_guid_temp";
    public final static String ST_CHECKLIST_ID_EN_CURSO = "checklist_id_en_curso";
    public final static String ST_CHECKLIST_NAME_EN_CURSO = "checklist_name_en_curso";
    public final static String ST_CHECKLIST_PREGUNTAS_RESPONDIDAS = "checklist_preguntas_respondidas";
    public final static String ST_CHECKLIST_TAREAS = "checklist_tareas";

    // NOVEDADES
    public final static String ST_NOVELTY_COMBOS = "novelty_combos";
    public final static String ST_NOVELTY_COMBOS_AREAS = "novelty_combos_areas";
    public final static String ST_NOVELTY_ARRAY_OFF = "novelty_array_off";
    public final static String ST_NOVELTY_URL_PHOTO = "novelty_url_photo";
    public final static String ST_NOVELTY_URL_PHOTO_2 = "novelty_url_photo_2";

    // RONDAS
    public final static String ST_ROUND_ID_FINALIZADA = "round_is_finalizada";
    public final static String ST_ROUND_FECHA_VISTO = "round_fecha_visto";
    public final static String ST_ROUND_ARRAY_OFF = "round_array_off";
    public final static String ST_ROUND_ARRAY_FIRTS = "round_array_first";

    // CUSTOM
    public final static String ST_HISTORICAL_ARRAY = "historical_array";

    // COMPANY
    public final static String ST_COMPANY_INFO = "company_info";

    // COMMUNICATE
    public final static String ST_COMMUNICATE_ID = "communicate_id";
    public final static String ST_COMMUNICATE_LIST = "communicate_list";
    public final static String ST_COMMUNICATE_CHAT_LIST = "communicate_chat_list";
    public final static String ST_COMMUNICATE_IS_READ = "communicate_is_read";
    public final static String ST_COMMUNICATE_IS_READ_CHAT = "communicate_is_read_chat";
    /**
     * Set true by FirebaseService for data messages with code 1, which also stores the message's
     * communicateId under ST_COMMUNICATE_ID.
     */
    public final static String ST_COMMUNICATE_NOTIFICATION = "communicate_notification";

    // ROUND
    public final static String ST_ROUND_IS_READ = "round_is_read";
    /**
     * Set true by FirebaseService after a Guard receives a code 2 message, whether or not the
     * vibration and sound succeeded.
     */
    public final static String ST_ROUND_NOTIFICATION = "round_notification";

    // EVENT
    public final static String ST_EVENT_LIST = "event_list";
    public final static String ST_EVENT_NOVELTY_LIST = "event_novelty_list";

    // DOCUMENT
    public final static String ST_DOCUMENT_LIST = "document_list";

    // CONTACTS
    public final static String ST_CONTACTS_LIST = "contact_list";

    // SHARED
    public final static String ST_CAMERA_SELFIE = "camera_selfie";
    public final static String ST_LOCKED_TOOLBAR = "locked_toolbar";

    // ZONA
    public final static String ST_ZONA_IS_SEND = "zona_is_send";
    public final static String ST_ZONA_IS_OUT_ONE = "zona_is_out_one";
    public final static String ST_ZONA_IS_OUT_TWO = "zona_is_out_two";
    public final static String ST_ZONA_IS_OUT_THREE = "zona_is_out_three";

    // SIM
    public final static String ST_SIM_JSON = "sim_json";

}
