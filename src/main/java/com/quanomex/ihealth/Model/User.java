package com.quanomex.ihealth.Model;

/**
 * The signed-in user. It is kept as Gson JSON under the "userData" preference, so the field
 * names are the keys of that JSON.
 */
public class User {
    private String username;
    private String email;
    private String gender;
    private String weight;
    private String height;
    private String accessToken;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
