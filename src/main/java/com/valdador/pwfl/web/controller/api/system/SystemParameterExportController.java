/*
 * Exports every parameter category as a pretty-printed JSON attachment and imports such a file
 * back. The session username decides both ways: only "admin" exports hidden parameters or
 * overwrites existing hidden ones. An import parses the file into CategoryExportDto objects and
 * flattens them into SystemParameter entities tied to their categories. Each entity is then
 * created, overwritten or skipped, and the outcome is filed in the ImportResultDto lists. A
 * failure on one parameter is logged and recorded without stopping the rest, and an overwrite that
 * changes nothing lands in no list.
 */
package com.valdador.pwfl.web.controller.api.system;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.ImmutableSystemParameters;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.system.export.CategoryExportDto;
import com.valdador.pwfl.administration.system.export.ImportResultDto;
import com.valdador.pwfl.administration.system.export.SystemParameterExportDto;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.util.JsonMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/system/parameters")
public class SystemParameterExportController {

    private final static Logger log = LoggerFactory.getLogger(SystemParameterExportController.class);

    /**
     * One mapper writes the export and reads the import, so both use the same JSON mapping.
     */
    private ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private SystemParameterService paramService;

    @Autowired
    private SystemParameterFinder paramFinder;


    @RequestMapping("export")
    public HttpEntity<byte[]> exportParameters(HttpSession session) throws JsonProcessingException {
        String username = (String) session.getAttribute("username");
        boolean exportHiddenParameters = username.equals("admin");
        List<Category> categories = paramFinder.getAllCategories(new String[]{"systemParameters"});
        // Hidden parameters are removed from each Category's own list before conversion. Then each
        // category's parameters are sorted, and the categories are sorted by their natural order.
        List<CategoryExportDto> categoriesDto = categories
                .stream()
                .peek(category -> category.getSystemParameters().removeIf(parameter -> !exportHiddenParameters && parameter.isHidden()))
                .map(category -> CategoryExportDto.create(category))
                .peek(category -> Collections.sort(category.getParameters()))
                .sorted()
                .collect(Collectors.toList());
        // The JSON is sent as UTF-8 bytes with an octet-stream type and an attachment disposition,
        // so the client receives it as a file named parameters.json.
        String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(categoriesDto);
        byte[] byteResponse = json.getBytes(StandardCharsets.UTF_8);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        headers.set("Content-Disposition", "attachment; filename=parameters.json");
        return new HttpEntity<>(byteResponse, headers);
    }

    @ResponseBody
    @RequestMapping(value = "import", method = RequestMethod.POST)
    public JsonMessage importParameters(@RequestParam("file") MultipartFile file, HttpSession session) throws IOException {
        // The session must hold a username; executeImport compares it with "admin".
        String username = (String) session.getAttribute("username");
        try {
            // A file that is not JSON (JsonParseException) or not the export's structure
            // (JsonMappingException) gives a format message; other IOExceptions go up to the caller.
            List<SystemParameter> parameters = getEntities(readCategories(file));
            ImportResultDto result = executeImport(username, parameters);
            JsonMessage response = new JsonMessage();
            response.setData(result);
            return response;
        } catch (JsonParseException | JsonMappingException ex) {
            log.error(ex.getMessage(), ex);
            return new JsonMessage(false, MessageHelper.getMessage("Plik_ma_nieprawidlowy_format"));
        }
    }

    private List<SystemParameter> getEntities(List<CategoryExportDto> categories) {
        // Parameters are flattened in file order, each converted with its category. For example,
        // categories A[p1, p2] and B[p3] give p1, p2, p3.
        List<SystemParameter> parameters = new LinkedList<>();
        categories.forEach(category -> {
            category.getParameters().forEach(parameter -> parameters.add(parameter.convert(category)));
        });
        return parameters;
    }

    private List<CategoryExportDto> readCategories(MultipartFile file) throws IOException, JsonParseException, JsonMappingException {
        // Decoded as UTF-8, the same encoding the export writes.
        String stringFile = new String(file.getBytes(), StandardCharsets.UTF_8);
        // The TypeReference keeps the generic element type, so Jackson builds CategoryExportDto
        // elements instead of maps.
        List<CategoryExportDto> categories = mapper.readValue(stringFile, new TypeReference<List<CategoryExportDto>>() {
        });
        return categories;
    }

    private ImportResultDto executeImport(String username, List<SystemParameter> parameters) {
        ImportResultDto result = new ImportResultDto();
        boolean importHiddenParameters = username.equals("admin");
        parameters.forEach(newParameter -> {
            SystemParameterExportDto systemParamDto = SystemParameterExportDto.convert(newParameter);
            // Whether the key is already stored decides between creating and overwriting.
            SystemParameter existingParameter = paramService.getParameter(newParameter.getKey());
            if (existingParameter == null) {
                try {
                    paramService.create(newParameter);
                    result.getAdded().add(systemParamDto);
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                    result.getNotAdded().add(systemParamDto);
                }
            } else if ((!importHiddenParameters && existingParameter.isHidden()) || !ImmutableSystemParameters.canChange(existingParameter.getKey())) {
                result.getNotOverwritten().add(systemParamDto);
            } else {
                try {
                    boolean valueUpdated = false;
                    boolean comboUpdated = false;

                    String value = systemParamDto.getValue();
                    if (existingParameter.getParameterType() == ParameterType.PASSWORD && StringUtils.isNotEmpty(value)) {
                        // exported passwords are encrypted, so decrypt them before storing
                        value = TextCipher.decrypt(value);
                    }
                    valueUpdated = paramService.updateValue(value, existingParameter);
                    // For COMBOBOX parameters the stored combo values are replaced by the file's
                    // list. Unlike the batch update, an empty list is passed on as well.
                    if (existingParameter.getParameterType() == ParameterType.COMBOBOX) {
                        List<ComboValue> comboValues = systemParamDto.getComboValues()
                                .stream()
                                .map(comboValueDto -> comboValueDto.create(existingParameter))
                                .collect(Collectors.toList());
                        comboUpdated = paramService.updateComboValues(existingParameter, comboValues);
                    }

                    // A parameter whose value and combo values both stayed the same is recorded in
                    // no list.
                    if (valueUpdated || comboUpdated) {
                        result.getOverwritten().add(systemParamDto);
                    }

                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                    result.getNotOverwritten().add(systemParamDto);
                }
            }
        });
        return result;
    }
}
