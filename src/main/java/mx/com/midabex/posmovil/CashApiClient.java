/*
 * Talks to an HTTPS backend to query, open and close a device's cash shift, and turns the JSON
 * replies into immutable result objects. Each public call builds its payload starting from
 * basePayload, which puts the device UUID in canonical form. It then sends through post, which
 * checks the base URL and bearer credential, writes the JSON body and throws an IOException
 * carrying the server's code when the status is not 2xx or ok is false. parseShift maps the
 * returned shift, and open and close also require the returned status to match the action.
 */
package mx.com.midabex.posmovil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Keeps no instance state, and each request opens and disconnects its own connection.
 */
public final class CashApiClient
{
    /**
     * Limits in milliseconds: 12 s to connect, and 15 s for each blocking read of the reply.
     */
    private static final int CONNECT_TIMEOUT_MS=12000;
    private static final int READ_TIMEOUT_MS=15000;

    /**
     * Money values stay as the strings the server sent and are not parsed. countedCash and
     * differenceAmount are empty when the server omitted them or sent JSON null.
     */
    public static final class Shift
    {
        public final int id;
        public final String shiftNumber;
        public final String status;
        public final String openingAmount;
        public final int salesCount;
        public final String salesTotal;
        public final String cashSalesTotal;
        public final String cardSalesTotal;
        public final String transferSalesTotal;
        public final String creditSalesTotal;
        public final String incomeTotal;
        public final String expenseTotal;
        public final String expectedCash;
        public final String countedCash;
        public final String differenceAmount;
        public final String openedAt;
        public final String closedAt;

        Shift(int id,String shiftNumber,String status,String openingAmount,int salesCount,String salesTotal,
              String cashSalesTotal,String cardSalesTotal,String transferSalesTotal,String creditSalesTotal,String incomeTotal,
              String expenseTotal,String expectedCash,String countedCash,String differenceAmount,String openedAt,String closedAt)
        {
            this.id=id;
            this.shiftNumber=shiftNumber;
            this.status=status;
            this.openingAmount=openingAmount;
            this.salesCount=salesCount;
            this.salesTotal=salesTotal;
            this.cashSalesTotal=cashSalesTotal;
            this.cardSalesTotal=cardSalesTotal;
            this.transferSalesTotal=transferSalesTotal;
            this.creditSalesTotal=creditSalesTotal;
            this.incomeTotal=incomeTotal;
            this.expenseTotal=expenseTotal;
            this.expectedCash=expectedCash;
            this.countedCash=countedCash;
            this.differenceAmount=differenceAmount;
            this.openedAt=openedAt;
            this.closedAt=closedAt;
        }
    }

    /**
     * Any flag or count missing from the reply arrives here as false or 0, and shift is null when
     * the reply had no shift object.
     */
    public static final class CurrentResult
    {
        public final boolean open;
        public final boolean canClose;
        public final boolean visitOpen;
        public final int openSalesCount;
        public final Shift shift;

        CurrentResult(boolean open,boolean canClose,boolean visitOpen,int openSalesCount,Shift shift)
        {
            this.open=open;
            this.canClose=canClose;
            this.visitOpen=visitOpen;
            this.openSalesCount=openSalesCount;
            this.shift=shift;
        }
    }

    public static final class OpenResult
    {
        public final String status;
        public final Shift shift;

        OpenResult(String status,Shift shift)
        {
            this.status=status;
            this.shift=shift;
        }
    }

    public static final class CloseResult
    {
        public final String status;
        public final Shift shift;

        CloseResult(String status,Shift shift)
        {
            this.status=status;
            this.shift=shift;
        }
    }

    /**
     * Apart from the device UUID and post's URL and credential checks, nothing is validated before
     * sending.
     */
    public CurrentResult current(String baseUrl,String credential,String deviceUuid) throws Exception
    {
        JSONObject response=post(baseUrl,credential,"/cash/current",basePayload(deviceUuid));
        return new CurrentResult(
            response.optBoolean("open",false),
            response.optBoolean("can_close",false),
            response.optBoolean("visit_open",false),
            response.optInt("open_sales_count",0),
            parseShift(response.optJSONObject("shift"))
        );
    }

    /**
     * normalizeMoney's generic COUNTED_CASH_INVALID is rethrown here as an opening-specific code.
     * close passes it through unchanged.
     */
    public OpenResult open(String baseUrl,String credential,String deviceUuid,String openingAmount,String notes,String requestId) throws Exception
    {
        String amount;
        try
        {
            amount=normalizeMoney(openingAmount);
        }
        catch(IllegalArgumentException ignored)
        {
            throw new IllegalArgumentException("MOBILE_CASH_OPENING_AMOUNT_INVALID");
        }

        // Notes are trimmed before the length check, so the 500-character limit applies to the
        // trimmed text, and null is sent as an empty string.
        String safeNotes=notes==null?"":notes.trim();
        if(safeNotes.length()>500)
            throw new IllegalArgumentException("MOBILE_CASH_OPEN_NOTES_INVALID");

        JSONObject payload=basePayload(deviceUuid);
        payload.put("opening_amount",amount);
        payload.put("notes",safeNotes);
        // The caller supplies the request id, so repeating a call with the same id sends the same
        // canonical value.
        payload.put("request_id",canonicalUuid(requestId,"MOBILE_REQUEST_ID_INVALID"));
        JSONObject response=post(baseUrl,credential,"/cash/open",payload);
        // A 2xx reply with ok true still fails unless both the top-level status and the shift's
        // own status are OPEN.
        String status=response.optString("status","").trim();
        if(!"OPEN".equals(status))
            throw new IOException("MOBILE_CASH_OPEN_RESPONSE_INVALID");
        Shift shift=parseShift(response.optJSONObject("shift"));
        if(shift==null || !"OPEN".equals(shift.status))
            throw new IOException("MOBILE_CASH_OPEN_SHIFT_INVALID");
        return new OpenResult(status,shift);
    }

    public CloseResult close(String baseUrl,String credential,String deviceUuid,String countedCash,String notes,String requestId) throws Exception
    {
        // An invalid amount surfaces as COUNTED_CASH_INVALID, and this happens before any network
        // access.
        String amount=normalizeMoney(countedCash);
        String safeNotes=notes==null?"":notes.trim();
        if(safeNotes.length()>500)
            throw new IllegalArgumentException("MOBILE_CASH_CLOSE_NOTES_INVALID");
        JSONObject payload=basePayload(deviceUuid);
        payload.put("counted_cash",amount);
        payload.put("notes",safeNotes);
        payload.put("request_id",canonicalUuid(requestId,"MOBILE_REQUEST_ID_INVALID"));
        JSONObject response=post(baseUrl,credential,"/cash/close",payload);
        String status=response.optString("status","").trim();
        // Same double check as open, but both statuses must be CLOSED.
        if(!"CLOSED".equals(status))
            throw new IOException("MOBILE_CASH_CLOSE_RESPONSE_INVALID");
        Shift shift=parseShift(response.optJSONObject("shift"));
        if(shift==null || !"CLOSED".equals(shift.status))
            throw new IOException("MOBILE_CASH_CLOSE_SHIFT_INVALID");
        return new CloseResult(status,shift);
    }

    /**
     * Every request carries device_uuid, and a missing or malformed value throws
     * DEVICE_UUID_REQUIRED before any connection is made.
     */
    private JSONObject basePayload(String deviceUuid) throws Exception
    {
        JSONObject payload=new JSONObject();
        payload.put("device_uuid",canonicalUuid(deviceUuid,"DEVICE_UUID_REQUIRED"));
        return payload;
    }

    private JSONObject post(String baseUrlRaw,String credential,String path,JSONObject payload) throws Exception
    {
        String baseUrl=baseUrlRaw==null?"":baseUrlRaw.trim();
        while(baseUrl.endsWith("/"))
            baseUrl=baseUrl.substring(0,baseUrl.length()-1);
        // Only https URLs pass, which the HttpsURLConnection cast below relies on.
        if(!baseUrl.startsWith("https://"))
            throw new IllegalArgumentException("BASE_URL_INVALID");
        String cleanCredential=credential==null?"":credential.trim();
        // The credential must be exactly 43 characters from A-Z, a-z, 0-9, underscore and hyphen,
        // so 42 or 44 characters are rejected.
        if(!cleanCredential.matches("^[A-Za-z0-9_-]{43}$"))
            throw new IllegalArgumentException("CREDENTIAL_INVALID");

        HttpsURLConnection connection=(HttpsURLConnection)new URL(baseUrl+path).openConnection();
        try
        {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply takes the error path and surfaces as
            // HTTP_3xx unless its body carries a code.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type","application/json; charset=UTF-8");
            connection.setRequestProperty("Accept","application/json");
            connection.setRequestProperty("Authorization","Bearer "+cleanCredential);

            // The fixed length is the UTF-8 byte count, not the character count, so notes with
            // accented letters still declare the right length.
            byte[] bytes=payload.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try(OutputStream output=connection.getOutputStream())
            {
                output.write(bytes);
                output.flush();
            }

            int statusCode=connection.getResponseCode();
            // Error replies are read from the error stream, which may be null, and readAll turns
            // that into an empty body.
            String responseBody=readAll(statusCode>=200 && statusCode<300
                ? connection.getInputStream()
                : connection.getErrorStream());
            JSONObject response;
            try
            {
                // An empty body becomes {}, so an empty 2xx reply later fails as
                // MOBILE_CASH_RESPONSE_NOT_OK. A non-JSON body fails here even on error statuses,
                // and the HTTP code is then not reported.
                response=new JSONObject(responseBody==null || responseBody.trim().isEmpty()?"{}":responseBody);
            }
            catch(Exception ignored)
            {
                throw new IOException("MOBILE_CASH_RESPONSE_INVALID");
            }

            // For example, 409 with {"code":"X"} throws "X", while 502 with an empty body throws
            // "HTTP_502".
            if(statusCode<200 || statusCode>=300)
            {
                String code=response.optString("code","").trim();
                throw new IOException(code.isEmpty()?("HTTP_"+statusCode):code);
            }
            // A 2xx status alone is not enough: the body must also carry ok true.
            if(!response.optBoolean("ok",false))
            {
                String code=response.optString("code","").trim();
                throw new IOException(code.isEmpty()?"MOBILE_CASH_RESPONSE_NOT_OK":code);
            }
            return response;
        }
        finally
        {
            // Runs whether the request returned or threw, releasing the connection in both cases.
            connection.disconnect();
        }
    }

    /**
     * A missing shift yields null, and callers decide whether that is an error.
     */
    private Shift parseShift(JSONObject object)
    {
        if(object==null)
            return null;
        return new Shift(
            object.optInt("id",0),
            object.optString("shift_number",""),
            object.optString("status",""),
            money(object,"opening_amount"),
            object.optInt("sales_count",0),
            money(object,"sales_total"),
            money(object,"cash_sales_total"),
            money(object,"card_sales_total"),
            money(object,"transfer_sales_total"),
            money(object,"credit_sales_total"),
            money(object,"income_total"),
            money(object,"expense_total"),
            money(object,"expected_cash"),
            nullableMoney(object,"counted_cash"),
            nullableMoney(object,"difference_amount"),
            object.optString("opened_at",""),
            object.optString("closed_at","")
        );
    }

    /**
     * A missing or blank value becomes "0.00". A numeric JSON value comes back in its own string
     * form, e.g. 12.5 gives "12.5", with no reformatting.
     */
    private String money(JSONObject object,String key)
    {
        String value=object.optString(key,"0.00").trim();
        return value.isEmpty()?"0.00":value;
    }

    /**
     * Separates an absent or null value, returned as "", from a real amount such as "0.00".
     */
    private String nullableMoney(JSONObject object,String key)
    {
        if(!object.has(key) || object.isNull(key))
            return "";
        return object.optString(key,"").trim();
    }

    /**
     * A comma is accepted as the decimal mark. The pattern allows up to ten integer digits with no
     * leading zeros and at most two decimals. For example, " 12,5 " becomes "12.5" and then
     * "12.50", while "007", "-1" and "1.234" are rejected.
     */
    private String normalizeMoney(String raw)
    {
        String value=raw==null?"":raw.trim().replace(',', '.');
        if(!value.matches("^(?:0|[1-9][0-9]{0,9})(?:\\.[0-9]{1,2})?$"))
            throw new IllegalArgumentException("COUNTED_CASH_INVALID");
        try
        {
            BigDecimal amount=new BigDecimal(value);
            if(amount.signum()<0)
                throw new IllegalArgumentException("COUNTED_CASH_INVALID");
            // setScale(2) without a rounding mode cannot throw here, because the pattern already
            // limits input to two decimals.
            return amount.setScale(2).toPlainString();
        }
        catch(Exception ignored)
        {
            throw new IllegalArgumentException("COUNTED_CASH_INVALID");
        }
    }

    /**
     * Any parse failure, including null or blank input, is reported with the caller's error code
     * rather than the library's message.
     */
    private String canonicalUuid(String raw,String code)
    {
        String value=raw==null?"":raw.trim();
        try
        {
            return UUID.fromString(value).toString();
        }
        catch(Exception ignored)
        {
            throw new IllegalArgumentException(code);
        }
    }

    /**
     * Lines are joined without separators. JSON tolerates this, since raw line breaks can only
     * appear as whitespace between tokens.
     */
    private String readAll(InputStream stream) throws IOException
    {
        if(stream==null)
            return "";
        StringBuilder out=new StringBuilder();
        try(BufferedReader reader=new BufferedReader(new InputStreamReader(stream,StandardCharsets.UTF_8)))
        {
            String line;
            while((line=reader.readLine())!=null)
                out.append(line);
        }
        return out.toString();
    }
}
