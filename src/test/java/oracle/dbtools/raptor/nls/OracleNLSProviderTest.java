package oracle.dbtools.raptor.nls;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class OracleNLSProviderTest {

    @Test
    public void masksComeFromTheSessionOrTheDefaults() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:nls_provider;NON_KEYWORDS=VALUE")) {
            OracleNLSProvider provider = new OracleNLSProvider(conn);
            // No session parameters to read: the defaults.
            assertEquals("DD-MON-RR", provider.getDateFormat(FormatType.GENERIC));
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("CREATE TABLE NLS_SESSION_PARAMETERS (PARAMETER VARCHAR(30), VALUE VARCHAR(64))");
                stmt.execute("INSERT INTO NLS_SESSION_PARAMETERS VALUES ('NLS_DATE_FORMAT', 'YYYY-MM-DD')");
            }
            assertEquals("YYYY-MM-DD", provider.getDateFormat(FormatType.GENERIC));
            assertEquals("DD-MON-RR HH.MI.SSXFF AM", provider.getTimeStampFormat(FormatType.GENERIC));
        }
    }

    @Test
    public void updateDefaultsTakesOnlyNlsSettings() {
        OracleNLSProvider provider = new OracleNLSProvider(null);
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("nls_timestamp_tz_format", "YYYY-MM-DD HH24:MI:SS TZH:TZM");
        settings.put("NLS_DATE_FORMAT = 'x'; DROP", "DD");
        provider.updateDefaults(settings);
        assertEquals("YYYY-MM-DD HH24:MI:SS TZH:TZM", provider.getTimeStampWithTimeZoneFormat(FormatType.GENERIC));
        assertEquals("DD-MON-RR", provider.getDateFormat(FormatType.GENERIC));
    }
}
