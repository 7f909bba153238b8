/*
 * Holds the connection settings for an API client: the account, the requested scopes, the scopes
 * of each API's options, and the caller's package and class names. The nested builder collects the
 * account, scopes and caller names and passes them to the constructor. The constructor wraps the
 * scope set read-only and works out, once, the union of the requested scopes with the scopes of
 * every ApiOptions. The getters return these stored values, but getScopesForApi builds a per-API
 * union on each call. clientVersion is the only field that can change after construction.
 */
package com.norvoro.sodex.gms.common.internal;

import android.accounts.Account;
import android.view.View;

import androidx.collection.ArraySet;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.signin.SignInOptions;
import com.norvoro.sodex.gms.common.api.Scope;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public final class ClientSettings
{
  private final Account account;
  private final Map<Api<?>, ApiOptions> apiOptions;
  private final Set<Scope> allScopes;
  private Integer clientVersion;
  private final String realClientClassName;
  private final String realClientPackageName;
  private final Set<Scope> scopes;
  private final SignInOptions signInOptions;
  
  public ClientSettings(Account account, 
                        Set<Scope> scopeSet, 
                        Map<Api<?>, ApiOptions> apiOptionsMap, 
                        int baseGmsClient,
                        View view,
                        String realClientPackageName, 
                        String realClientClassName, 
                        SignInOptions signInOptions)
  {
    this.account = account;
    // A null scope set becomes the shared empty set. Otherwise the caller's set is wrapped
    // read-only rather than copied, so later changes to that set show through getScopes.
    this.scopes = (scopeSet == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(scopeSet));
    
    // A null map is replaced by the empty map, so the loop below and getScopesForApi can call
    // values() and get() without null checks.
    if (apiOptionsMap == null) {
      apiOptionsMap = Collections.EMPTY_MAP;
    }
    this.apiOptions = apiOptionsMap;
    this.realClientPackageName = realClientPackageName;
    this.realClientClassName = realClientClassName;
    this.signInOptions = signInOptions;
    
    // all scopes = requested scopes plus the scopes of every API option
    HashSet<Scope> localHashSet = new HashSet<>(this.scopes);
    Iterator<ApiOptions> iterator = apiOptionsMap.values().iterator();
    while (true) {
      // allScopes is assigned only once the iterator is exhausted. Example: requested scopes {A}
      // plus options with {B} and {A,C} give {A,B,C}, since the HashSet drops the duplicate A.
      if (!iterator.hasNext())
      {
        this.allScopes = Collections.unmodifiableSet(localHashSet);
        return;
      }
      ApiOptions localApiOptions = iterator.next();
      // Every ApiOptions in the map needs a non-null scopes set, because HashSet.addAll throws on
      // a null collection.
      localHashSet.addAll(localApiOptions.scopes);
    }
  }

  @Nullable
  public final Account getAccount()
  {
    return this.account;
  }
  
  @Nullable
  @Deprecated
  public final String getAccountName()
  {
    String str = null;
    if (this.account != null) {
      str = this.account.name;
    }
    return str;
  }
  
  /**
   * Never returns null. With no account set, it builds a new placeholder Account named "<<default
   * account>>" on each call.
   */
  public final Account getAccountOrDefault()
  {
    if (this.account != null) {
      return this.account;
    }
    return new Account("<<default account>>", "com.google");
  }

  public final Set<Scope> getAllRequiredScopes()
  {
    return this.allScopes;
  }

  /**
   * With no options for the API, or options whose scopes are empty, this returns the same
   * read-only set as getScopes. Otherwise it returns a new mutable union; for example, scopes {A}
   * and option scopes {B} give a fresh set {A,B}.
   */
  public final Set<Scope> getScopesForApi(Api<?> paramApi)
  {
    ApiOptions localApiOptions = this.apiOptions.get(paramApi);
    Set<Scope> localObject = this.scopes;
    if ((localApiOptions != null) && (!localApiOptions.scopes.isEmpty()))
    {
      HashSet<Scope> localHashSet = new HashSet<>(this.scopes);
      localHashSet.addAll(localApiOptions.scopes);
      localObject = localHashSet;
    }
    return localObject;
  }
  
  @Nullable
  public final Integer getClientVersion()
  {
    return this.clientVersion;
  }
  
  public final Map<Api<?>, ApiOptions> getApiOptions()
  {
    return this.apiOptions;
  }
  
  @Nullable
  public final String getRealClientClassName()
  {
    return this.realClientClassName;
  }
  
  @Nullable
  public final String getRealClientPackageName()
  {
    return this.realClientPackageName;
  }
  
  public final Set<Scope> getScopes()
  {
    return this.scopes;
  }
  
  @Nullable
  public final SignInOptions getSignInOptions()
  {
    return this.signInOptions;
  }
  
  public final void setClientVersion(Integer paramInteger)
  {
    this.clientVersion = paramInteger;
  }
  
  public static final class ApiOptions
  {
    public Set<Scope> scopes;
  }
  
  public static final class ClientSettingsBuilder
  {
    private Account account;
    private ArraySet<Scope> scopes;
    private String realClientClassName;
    private String realClientPackageName;
    private Map<Api<?>, ApiOptions> apiOptions;
    private int flags = 0;
    private View view;
    /**
     * Sign-in options start at the default SignInOptions.zaa rather than null.
     */
    private SignInOptions signInOptions = SignInOptions.zaa;
    
    /**
     * The ArraySet is created on the first call. A builder that never adds scopes therefore passes
     * null, and the constructor turns that into the empty set. Scopes repeated across calls are
     * stored once.
     */
    public final ClientSettingsBuilder addScopes(Collection<Scope> paramCollection)
    {
      if (this.scopes == null) {
        this.scopes = new ArraySet<>();
      }
      this.scopes.addAll(paramCollection);
      return this;
    }
    
    /**
     * Each call builds a new ClientSettings from the current fields. The constructor wraps this
     * same ArraySet, so scopes added after build appear in that object's getScopes but not in its
     * already computed getAllRequiredScopes.
     */
    public final ClientSettings build()
    {
      return new ClientSettings(this.account, 
                                this.scopes, 
                                this.apiOptions, 
                                this.flags, 
                                this.view, 
                                this.realClientPackageName, 
                                this.realClientClassName, 
                                this.signInOptions);
    }
    
    public final ClientSettingsBuilder setAccount(Account paramAccount)
    {
      this.account = paramAccount;
      return this;
    }
    
    public final ClientSettingsBuilder setRealClientClassName(String paramString)
    {
      this.realClientClassName = paramString;
      return this;
    }
    
    public final ClientSettingsBuilder setRealClientPackageName(String paramString)
    {
      this.realClientPackageName = paramString;
      return this;
    }
  }
}
