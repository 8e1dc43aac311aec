/*
 * Drives REST routes through MockMvc and reads the captured console output to check what happens
 * to calls for a service that is unknown, stopped, or running but failing. In every case the
 * response body is empty, so the outcome is asserted only through the log text. The second test
 * saves a service record, saves it again with a new status, and deletes it as its last step, since
 * the metadata store is shared by the whole Spring context.
 */
package com.garralin.ime.log;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.garralin.ime.core.entity.ServiceAnnotation;
import com.garralin.ime.core.service.IServiceMetaService;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.servlet.MockMvc;

/**
 * A route of an unknown or stopped service is not run; a failing call answers an empty body and is logged
 */
@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class ServiceValidationAspectTest {

    @Resource
    private MockMvc mvc;

    @Resource
    private IServiceMetaService metaService;

    @Test
    void unknownServiceIsNotRun(CapturedOutput output) throws Exception {
        // The route takes x, y and l as query parameters; zeros are enough because the call is
        // rejected before they are used.
        mvc.perform(get("/rest/nosuch/annotation3").param("x", "0").param("y", "0").param("l", "0"))
                .andExpect(content().string(""));
        assertThat(output).contains("服务名称：nosuch不能使用！");
    }

    @Test
    void onlyARunningServiceIsRun(CapturedOutput output) throws Exception {
        ServiceAnnotation service = new ServiceAnnotation();
        service.setName("aspect-stopped");
        // Status 0 makes the saved service not runnable, so the first call is rejected by name.
        service.setStatus(0);
        metaService.saveService(service);
        mvc.perform(get("/rest/aspect-stopped/annotation3").param("x", "0").param("y", "0").param("l", "0"))
                .andExpect(content().string(""));
        assertThat(output).contains("服务名称：aspect-stopped不能使用！");

        // 运行状态的服务被调用: 没有注记进程, 服务本身报错
        service.setStatus(1);
        service.setPort(1);
        // Saving again under the same name changes the stored status to 1, so the second call
        // passes the check and fails inside the service instead.
        metaService.saveService(service);
        mvc.perform(get("/rest/aspect-stopped/annotation3").param("x", "0").param("y", "0").param("l", "0"))
                .andExpect(content().string(""));
        assertThat(output).contains("注记服务进程不存在");
        metaService.delete("aspect-stopped");
    }

    @Test
    void failingCallAnswersEmptyAndLogs(CapturedOutput output) throws Exception {
        // The wkt value is not valid WKT, so the buffer call fails; the body is still empty and
        // the log starts with the parse error prefix.
        mvc.perform(post("/rest/calculate/buffer").param("wkt", "POINTX (1 2)").param("distance", "1"))
                .andExpect(content().string(""));
        assertThat(output).contains("wkt格式有误 : ");
    }
}
