/*
 * Serves a captcha image for GET requests: the bytes for the id in the path come from
 * CaptchaService and go straight into the response body as JPEG.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import com.valdador.pwfl.administration.user.security.captcha.service.CaptchaService;

import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import lombok.Lombok;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("captcha")
public class CaptchaController {

	@Autowired
	private CaptchaService captchaService;
	
    @RequestMapping(value = "{captchaId}", method = RequestMethod.GET)
    public void generateCaptcha(HttpServletResponse response, @PathVariable("captchaId") String captchaId) {
    	try {
            byte[] byteImage = captchaService.getCaptcha(captchaId);

    		// The content type is set before the output stream is fetched and written, since
    		// headers must be in place before the body is committed.
    		response.setContentType("image/jpeg");

            OutputStream outputStream = response.getOutputStream();
            outputStream.write(byteImage);
            outputStream.close();	  
    	}
    	catch(Throwable e)
    	{
    		// Lombok.sneakyThrow rethrows checked exceptions, such as an IOException from the
    		// stream, unchanged and without declaring them.
    		throw Lombok.sneakyThrow(e);
    	}
    }
}
