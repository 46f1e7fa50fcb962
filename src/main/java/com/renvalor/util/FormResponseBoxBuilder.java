package com.renvalor.util;

import java.util.ArrayList;
import java.util.List;

/**
 * HTML Component Builder for Support Form Response Elements
 */
public class FormResponseBoxBuilder {

    /**
     * Holds the builder's own list, not a copy. Each build() renders it straight away.
     */
    private final List<ResponseElement> elements;
    private final String responseContentClasses;

    // Private constructor to be used by the builder
    private FormResponseBoxBuilder(Builder builder) {
        this.elements = builder.elements;
        this.responseContentClasses = builder.responseContentClasses;
    }

    /**
     * Output nests response-image and then response-text inside response-content inside
     * form-response-box. All images come first and every other element after them, each group in
     * insertion order, whatever order the builder calls were made in.
     */
    private String render() {
        StringBuilder html = new StringBuilder();

        // Start the main container div
        html.append("<div class=\"form-response-box\">");

        // Add the response-content div with optional additional classes
        html.append("<div class=\"response-content");
        // Null or empty classes add nothing, leaving just "response-content".
        if (responseContentClasses != null && !responseContentClasses.isEmpty()) {
            html.append(" ").append(responseContentClasses);
        }
        html.append("\">");

        // Create temporary StringBuilders to hold the content for each <div>
        StringBuilder imageContent = new StringBuilder();
        StringBuilder textContent = new StringBuilder();

        // Sort out the elements into respective builders
        for (ResponseElement element : elements) {
            // HEADING, MESSAGE and CONTENT all go to the text group.
            if (element.type == ResponseElementType.IMG) {
                imageContent.append(element.render());
            } else {
                textContent.append(element.render());
            }
        }

        // Conditionally add response-image div if there's content
        if (imageContent.length() > 0) {
            html.append("<div class=\"response-image\">");
            html.append(imageContent.toString());
            html.append("</div>");
        }

        // Conditionally add response-text div if there's content
        if (textContent.length() > 0) {
            html.append("<div class=\"response-text\">");
            html.append(textContent.toString());
            html.append("</div>");
        }

        // Close divs
        html.append("</div>");
        html.append("</div>");

        return html.toString();
    }

    /**
     * Each Response element consist of a type and the actual content
     */
    private static class ResponseElement {
        private final ResponseElementType type;
        private final String content;

        ResponseElement(ResponseElementType type, String content) {
            this.type = type;
            this.content = content;
        }

        /**
         * render the element into HTML text based on the element type
         * @return the HTML text of the element
         */
        String render() {
            // Content goes into the markup unchanged, so it must already be HTML. IMG and CONTENT
            // are not wrapped. A null content becomes the text "null" in every case.
            switch(this.type) {
                case IMG:
                    return this.content;
                case HEADING:
                    return "<h3 class=\"response-heading\">" + this.content + "</h3>";
                case MESSAGE:
                    return "<p class=\"response-message\">" + this.content + "</p>";
                case CONTENT:
                    return this.content;
                default:
                    return "";
            }
        }
    }

    private enum ResponseElementType {
        IMG, HEADING, MESSAGE, CONTENT;
    }


    /**
     * Builder Pattern Class
     */
    public static class Builder {
        /**
         * With no elements, only the two outer divs are rendered, with nothing inside.
         */
        private final List<ResponseElement> elements = new ArrayList<>();
        private String responseContentClasses = "";

        public Builder setResponseContentClasses(String classes) {
            this.responseContentClasses = classes;
            return this;
        }

        public Builder addResponseImage(String imgHtml) {
            this.elements.add(new ResponseElement(ResponseElementType.IMG, imgHtml));
            return this;
        }

        public Builder addResponseHeading(String headingHtml) {
            this.elements.add(new ResponseElement(ResponseElementType.HEADING, headingHtml));
            return this;
        }

        public Builder addResponseMessage(String messageHtml) {
            this.elements.add(new ResponseElement(ResponseElementType.MESSAGE, messageHtml));
            return this;
        }

        public Builder addResponseContent(String contentHtml) {
            this.elements.add(new ResponseElement(ResponseElementType.CONTENT, contentHtml));
            return this;
        }

        /**
         * Can be called more than once; later calls also include elements added since.
         */
        public String build() {
            return new FormResponseBoxBuilder(this).render();
        }
    }
}
