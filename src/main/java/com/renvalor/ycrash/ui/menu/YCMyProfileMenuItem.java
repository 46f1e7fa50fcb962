/*
 * Builds the entries of the user's profile menu from the session. buildMenu walks the constants in
 * declaration order, calls build on each, and keeps only the items whose display() is true. build
 * decides for each constant whether it is shown, its link and its text. That choice depends on
 * whether a "user" or "userEE" object is in the session, whether the offering is enterprise, and
 * whether the request is for academy pages. Every constant uses the one-argument constructor, so
 * none is modal and each has an empty menu id.
 */
package com.renvalor.ycrash.ui.menu;

import com.renvalor.academy.servlet.AcademyQuestionServlet;
import com.renvalor.common.servlet.UserServlet;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.entity.User;
import com.renvalor.entity.UserEE;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum YCMyProfileMenuItem implements MenuItemType
{
   /**
    * The empty text is replaced in build by a greeting with the logged-in name.
    */
   UserName(""),
   Profile("My Profile"),
   Teams("My Teams"),
   AppSettings("Settings"),
   Logout("Logout");
   
   private String     uiText;
   private Boolean    isModal;
   private String     menuId;
   
   /**
    * Defaults to a non-modal item with an empty menu id.
    */
   YCMyProfileMenuItem(String uiText)
   {
      this(uiText, Boolean.FALSE, "");
   }
   
   YCMyProfileMenuItem(String uiText, Boolean isModal, String menuId)
   {
      this.uiText = uiText;
      this.isModal = isModal;
      this.menuId = menuId;
   }
   
   public static List<MenuItem> buildMenu(HttpServletRequest request)
   {
      // Sized for every constant; hidden items are dropped, so the list may hold fewer.
      List<MenuItem> result = new ArrayList<MenuItem>(values().length);
      for (YCMyProfileMenuItem ycMyProfileMenuItem : values())
      {
         MenuItem menuItem = ycMyProfileMenuItem.build(request);
         if (menuItem.display())
         {
            result.add(menuItem);
         }
         
      }
      
      return result;
   }
   
   public MenuItem build(HttpServletRequest request)
   {
      boolean isDisplay = Boolean.FALSE;
      String targetURL = null;
      String newTab = "";
      String text = uiText;
      switch (this)
      {
      
         case UserName:
            // Shown when either user object is present; when both are there the userEE name wins,
            // e.g. "Hello " plus the name from UserServlet.
            User user = (User) request.getSession().getAttribute("user");
            UserEE userEE = (UserEE) request.getSession().getAttribute("userEE");
            if (user == null && userEE == null)
            {
               break;
            }
            String loggedInUserName = "";
            if (userEE != null)
            {
               loggedInUserName = UserServlet.getUserName(userEE);
            }
            else
            {
               loggedInUserName = AcademyQuestionServlet.getUserName(user);
            }
            text = "Hello " + loggedInUserName;
            isDisplay = Boolean.TRUE;
            targetURL = "#";
            break;
         // Profile, Teams and Settings need a "user" session object; a session holding only
         // "userEE" does not show them.
         case Profile:
            if (request.getSession().getAttribute("user") != null)
            {
               isDisplay = Boolean.TRUE;
               targetURL = TextUtil.getUrlPrefix(request) + "yc-my-profile.jsp";
            }
            break;
         case Teams:
            if (request.getSession().getAttribute("user") != null)
            {
               isDisplay = Boolean.TRUE;
               targetURL = TextUtil.getUrlPrefix(request) + "yc-my-team.jsp";
            }
            break;
         case AppSettings:
            if (request.getSession().getAttribute("user") != null)
            {
            	isDisplay = Boolean.TRUE;
            	targetURL = TextUtil.getUrlPrefix(request) + "yc-app-settings.jsp";
            }
            break;
         case Logout :
            // Logout is hidden in the enterprise offering even with a user present, but its URL is
            // built in every case.
            if ((request.getSession().getAttribute("user") != null || request.getSession().getAttribute("userEE") != null) && !(AppOffering.isEnterprise()))
            {
               isDisplay = Boolean.TRUE;
            }
            // The a parameter carries the Base64-encoded app name, YC by default and ACADEMY on
            // academy pages.
            String param = "?a="+CodecUtil.base64Encode(App.YC.toString());
            if (AppOffering.isAcademyAppPages(request))
            {
               param = "?a="+CodecUtil.base64Encode(App.ACADEMY.toString());
            }
            targetURL = TextUtil.getURLWithPrefix(request, "./logout") + param;
            break;
      }
      return new MenuItem(this, isDisplay, targetURL, newTab, text);
   }

   public String uiText()
   {
      return uiText;
   }

   public boolean isModal()
   {
      return isModal;
   }
   
   /**
    * Returns the display text, so UserName prints as an empty string.
    */
   public String toString()
   {
      return uiText;
   }

   public String menuId()
   {
      return menuId;
   }

   /**
    * None of these entries is flagged as a profile menu, widget or cool-tool image item.
    */
   public boolean profileMenu()
   {
      return Boolean.FALSE;
   }

   public boolean widget()
   {
      return Boolean.FALSE;
   }

   public boolean coolToolImages()
   {
      return Boolean.FALSE;
   }

   public String getUiText()
   {
      return uiText;
   }
}
