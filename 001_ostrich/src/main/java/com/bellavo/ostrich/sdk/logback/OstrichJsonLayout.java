/*
 * Adds extra fields to each JSON log event: a local timestamp, the application name from the
 * logger context, caller identifiers read from request context keys, a trace id when a span is
 * found, and a token marker. Missing identifiers are written as empty strings, not left out.
 */
package com.bellavo.ostrich.sdk.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.contrib.json.classic.JsonLayout;

import com.bellavo.ostrich.sdk.utils.Constant;

import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.contrib.grpc.OpenTracingContextKey;
import io.opentracing.util.GlobalTracer;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class OstrichJsonLayout extends JsonLayout {
	
	@Override
	protected void addCustomDataToJsonMap (Map<String, Object> map, ILoggingEvent iLoggingEvent) {
		// Formats in Asia/Shanghai time with no offset, so epoch 0 becomes "1970-01-01T08:00".
		map.put("timestamp", Instant.ofEpochMilli(iLoggingEvent.getTimeStamp())
							 .atZone(ZoneId.of("Asia/Shanghai"))
							 .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
		);
		
		map.put("app_name", this.context.getProperty("appName"));
		map.put("user_id", Objects.toString(Constant.CTX_KEY_USER_ID.get(), ""));
		map.put("client_id", Objects.toString(Constant.CTX_KEY_CLIENT_ID.get(), ""));
		map.put("client_ip", Objects.toString(Constant.CTX_KEY_CLIENT_IP.get(), ""));
		
		// trace id
		Span activeSpan = OpenTracingContextKey.activeSpan();
		// Uses the global tracer's active span only when the gRPC context holds none.
		if (activeSpan == null) {
			Tracer tracer = GlobalTracer.get();
			if (tracer != null) {
				activeSpan = tracer.activeSpan();
			}
		}
		// With no span from either source, the trace_id key is left out.
		if (activeSpan != null) {
			map.put("trace_id", activeSpan.context().toTraceId());
		}
		
		// token, masked: the credential itself is never written
		String token = Constant.CTX_KEY_TOKEN.get();
		// The token key appears only when a non-empty token exists.
		if (StringUtils.isNotEmpty(token)) {
			map.put("token", "******");
		}
	}
}
