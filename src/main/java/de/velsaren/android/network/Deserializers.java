/*
 * Gson deserializers for two response types that the server may send as something other than a
 * JSON object. A JSON object is parsed normally into the target class, and any other element, such
 * as an array or a primitive, becomes null instead of causing a parse error.
 */
package de.velsaren.android.network;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import de.velsaren.android.data.Payment;
import de.velsaren.android.data.SalesruleResponse;

import java.lang.reflect.Type;

public class Deserializers {

    /**
     * A plain Gson without these adapters registered is used, so parsing the object here does not
     * call back into the same deserializer and loop.
     */
    private static final Gson GSON = new Gson();

    public static class AddedGoodieDeserializer implements JsonDeserializer<SalesruleResponse.AddedGoodie> {

        @Override
        public SalesruleResponse.AddedGoodie deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) throws JsonParseException {
            // For example, an array or the value false in this position yields a null field
            // instead of a thrown JsonParseException.
            return json.isJsonObject() ? GSON.fromJson(json, SalesruleResponse.AddedGoodie.class) : null;
        }
    }

    public static class PaymentOptionDeserializer implements JsonDeserializer<Payment.PaymentOption> {

        @Override
        public Payment.PaymentOption deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) throws JsonParseException {
            // This follows the same rule as AddedGoodieDeserializer, applied to payment options.
            return json.isJsonObject() ? GSON.fromJson(json, Payment.PaymentOption.class) : null;
        }
    }

}
