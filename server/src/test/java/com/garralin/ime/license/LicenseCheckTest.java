/*
 * Checks that, with the daemon refusing, each licence entry point throws LicenseCheckException
 * carrying the refusal text. It also checks that a licensed route answers with an empty body
 * without running its own code. Console output is captured so the log can be searched for the
 * refusal and for a parse error.
 */
package com.garralin.ime.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.garralin.ime.license.authorize.IME_MODULE;
import com.garralin.ime.license.authorize.LicenseCheck;
import com.garralin.ime.license.authorize.LicenseCheckException;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Every licence check asks the daemon, which refuses; a licensed route stops at the check
 */
@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class LicenseCheckTest {

    /**
     * Matched as a substring, so the exception and the log may wrap it in more text.
     */
    private static final String REFUSAL = "No licence is granted";

    @Resource
    private MockMvc mvc;

    @Test
    void everyCheckIsRefusedWithTheDaemonsMessage() {
        assertThat(assertThrows(LicenseCheckException.class, LicenseCheck::isValid)).hasMessageContaining(REFUSAL);
        // 模块检查先做主授权检查, 所以两种形式都抛出异常
        assertThat(assertThrows(LicenseCheckException.class, () -> LicenseCheck.checkModule(IME_MODULE.TERRAIN)))
                .hasMessageContaining(REFUSAL);
        assertThat(assertThrows(LicenseCheckException.class,
                () -> LicenseCheck.checkModuleNoException(IME_MODULE.ROUTE))).hasMessageContaining(REFUSAL);
    }

    @Test
    void licensedRouteRunsNoServiceCall(CapturedOutput output) throws Exception {
        // 若越过授权检查, 无效的起点会抛出 NumberFormatException
        mvc.perform(get("/rest/route/plan").param("origin", "bad").param("destination", "116.4,39.9"))
                .andExpect(content().string(""));
        // "For input string" is the message text of a NumberFormatException from number parsing;
        // its absence shows the bad origin was never parsed.
        assertThat(output).contains(REFUSAL).doesNotContain("For input string");
    }
}
