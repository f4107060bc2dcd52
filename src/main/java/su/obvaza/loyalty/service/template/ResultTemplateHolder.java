package su.obvaza.loyalty.service.template;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import su.obvaza.loyalty.domain.template.ResultTemplate;

/**
 * JSON root of the result template export: a single object whose resultTemplates property carries
 * the list.
 */
@XmlRootElement(name = "ResultTemplates")
class ResultTemplateHolder {
    /**
     * Null after the no-arg constructor until Jackson sets it.
     */
    private List<ResultTemplate> resultTemplates;

    /**
     * No-arg constructor and setter let Jackson build the holder when importing.
     */
    public ResultTemplateHolder() {
    }

    /**
     * Keeps the given list itself, so later changes to it show through getResultTemplates.
     */
    public ResultTemplateHolder(List<ResultTemplate> resultTemplates) {
        this.resultTemplates = resultTemplates;
    }

    public List<ResultTemplate> getResultTemplates() {
        return resultTemplates;
    }

    public void setResultTemplates(List<ResultTemplate> resultTemplates) {
        this.resultTemplates = resultTemplates;
    }
}
