package com.renvalor.entity;

import com.renvalor.util.StringUtil;

public enum ContentType {
	QUESTION,
	ANSWER,
	COMMENT;
	
    /**
     * Function to return the content type
     */
    public static ContentType lineantValueOf(String contentType){

        // Null or invalid input throws, but a valid string that matches no constant returns null,
        // so callers must handle both outcomes.
        if(!StringUtil.isValid(contentType)){
            throw new IllegalArgumentException("Invalid contentType - " + contentType);
        }

        // Matching ignores case, so "question" and "QUESTION" both resolve to QUESTION.
        if(QUESTION.toString().equalsIgnoreCase(contentType)){
            return QUESTION;
        }else if(ANSWER.toString().equalsIgnoreCase(contentType)){
            return ANSWER;
        }else if(COMMENT.toString().equalsIgnoreCase(contentType)){
            return COMMENT;
        }

        return null;
    }


    /**
     * Function to return the table name for the enum
     */
    public String getTableName(){
    	
    	switch(this){
    	case QUESTION : return "yc_question";
    	case ANSWER : return "yc_answer";
    	case COMMENT : return "yc_comment";
    	default : return "";
    	
    	}
    	
    }
	
    /**
     * Function to return the table alias name for the enum
     */
    public String getTableAlias(){
    	
    	switch(this){
    	case QUESTION : return "ycq";
    	case ANSWER : return "yca";
    	case COMMENT : return "ycc";
    	default : return "";
    	
    	}
    	
    }
    
    
    /**
     * Function to return the column list for the enum
     */
    public String getColumnList(){
    	
    	switch(this){
    	// Columns carry the alias from getTableAlias, and the u. columns need the query to join a
    	// table aliased u.
    	case QUESTION : return "ycq.question_id, ycq.user_id, ycq.content_id, ycq.last_updated, u.name, u.email";
    	case ANSWER : return "yca.answer_id, yca.question_id, yca.user_id, yca.content_id, yca.last_updated, u.name, u.email";
    	case COMMENT : return "ycc.comment_id, ycc.answer_id, ycc.question_id, ycc.user_id, ycc.content_id, ycc.last_updated, u.name, u.email";
    	default : return "";
    	
    	}
    	
    }
}
