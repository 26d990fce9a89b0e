// Stand-in for the public DNS-over-HTTPS servers, which can't be reached here: a MockWebServer
// dispatcher answering `?name=&type=` in the JSON form from the table of records it is given.
package com.eldetor.app.network

import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class DohStandIn : Dispatcher() {
    class Record(val type: String, val data: String, val ttl: Long = 300)

    /** Records by name; a name missing from the table is answered with NXDOMAIN (Status 3). */
    val records = ConcurrentHashMap<String, List<Record>>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val name = request.requestUrl?.queryParameter("name") ?: return MockResponse().setResponseCode(400)
        val type = request.requestUrl?.queryParameter("type")
        val known = records[name] ?: return answer(3, JSONArray())
        val codes = mapOf("A" to 1, "AAAA" to 28, "TXT" to 16)
        val answers = JSONArray()
        /**
         * Only a type given by name, such as AAAA, matches here. Public DoH JSON servers also
         * accept numeric types like 28, which this stub answers with no records.
         */
        for (record in known.filter { it.type == type }) {
            answers.put(JSONObject().put("name", name).put("type", codes[record.type])
                .put("TTL", record.ttl).put("data", record.data))
        }
        return answer(0, answers)
    }

    private fun answer(status: Int, answers: JSONArray) = MockResponse()
        .setHeader("Content-Type", "application/dns-json")
        .setBody(JSONObject().put("Status", status).put("Answer", answers).toString())
}
